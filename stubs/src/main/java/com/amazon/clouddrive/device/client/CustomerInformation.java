package com.amazon.clouddrive.device.client;

/**
 * Stand-in for the device SDK: the account and its quota in bytes.
 */
public class CustomerInformation {
    private final String customerId;
    private final long totalSpace;

    public CustomerInformation(String customerId, long totalSpace) {
        this.customerId = customerId;
        this.totalSpace = totalSpace;
    }

    public String getCustomerId() {
        return customerId;
    }

    public long getTotalSpace() {
        return totalSpace;
    }
}
