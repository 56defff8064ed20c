package com.amazon.clouddrive.device.client.monitor;

/**
 * Stand-in for the device SDK: how many bytes a transfer has moved.
 */
public interface OperationMonitor {
    long getBytesTransferred();

    void setBytesTransferred(long bytes);
}
