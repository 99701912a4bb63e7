package com.app.rcn.network;

/**
 * The device details sent to the server, written out by Gson under these field names.
 */
public class DeviceInfoModel {

    private String device;
    private String osversion;
    private String manufacture;
    private String model;

    public void setDevice(String device) {
        this.device = device;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
