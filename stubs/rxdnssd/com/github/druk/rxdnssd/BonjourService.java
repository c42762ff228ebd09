// Stand-in for com.github.druk:rxdnssd (not served): one DNS-SD service as browsed, resolved and queried by RxDnssd.
package com.github.druk.rxdnssd;

import java.net.Inet4Address;
import java.util.Map;

public class BonjourService {

    private final String mServiceName;
    private final String mRegType;
    private final String mDomain;
    private final String mHostname;
    /**
     * No getter exposes the port in this stub, unlike rxdnssd's BonjourService, whose getPort is
     * public.
     */
    private final int mPort;
    private final Map<String, String> mTxtRecords;
    private final Inet4Address mInet4Address;

    BonjourService(String serviceName, String regType, String domain, String hostname, int port,
                   Map<String, String> txtRecords, Inet4Address inet4Address) {
        mServiceName = serviceName;
        mRegType = regType;
        mDomain = domain;
        mHostname = hostname;
        mPort = port;
        mTxtRecords = txtRecords;
        mInet4Address = inet4Address;
    }

    BonjourService withAddress(Inet4Address address) {
        return new BonjourService(mServiceName, mRegType, mDomain, mHostname, mPort, mTxtRecords, address);
    }

    public String getServiceName() {
        return mServiceName;
    }

    String getRegType() {
        return mRegType;
    }

    String getDomain() {
        return mDomain;
    }

    String getHostname() {
        return mHostname;
    }

    /** Empty until resolved. */
    public Map<String, String> getTxtRecords() {
        return mTxtRecords;
    }

    /** Null until the records are queried. */
    public Inet4Address getInet4Address() {
        return mInet4Address;
    }

    @Override
    public String toString() {
        return "BonjourService{name='" + mServiceName + "', type='" + mRegType + "', domain='" + mDomain + "', host='"
                + mHostname + "', port=" + mPort + ", txt=" + mTxtRecords + ", address=" + mInet4Address + "}";
    }
}
