package com.amazon.clouddrive.device.client;

/**
 * Stand-in for the device SDK: a device's type and serial number.
 */
public class DeviceId {
    private final String deviceType;
    private final String deviceSerialNumber;

    public DeviceId(String deviceType, String deviceSerialNumber) {
        this.deviceType = deviceType;
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }
}
