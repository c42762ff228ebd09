// Stand-in for com.github.druk:rxdnssd (not served): the variant with its own DNS-SD daemon; here every variant asks the receiver stand-in.
package com.github.druk.rxdnssd;

public class RxDnssdEmbedded extends RxDnssd {
}
