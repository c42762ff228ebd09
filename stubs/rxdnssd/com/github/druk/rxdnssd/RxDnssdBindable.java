// Stand-in for com.github.druk:rxdnssd (not served): the variant bound to the system's DNS-SD daemon; here every variant asks the receiver stand-in.
package com.github.druk.rxdnssd;

import android.content.Context;

public class RxDnssdBindable extends RxDnssd {

    public RxDnssdBindable(Context context) {
    }
}
