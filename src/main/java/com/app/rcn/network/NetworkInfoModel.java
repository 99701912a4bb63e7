package com.app.rcn.network;

/**
 * The network details sent to the server, written out by Gson under these field names.
 */
public class NetworkInfoModel {

    private String networkProvider;
    private String networkType;

    public void setNetworkProvider(String networkProvider) {
        this.networkProvider = networkProvider;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }
}
