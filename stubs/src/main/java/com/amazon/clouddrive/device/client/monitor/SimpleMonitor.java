package com.amazon.clouddrive.device.client.monitor;

/**
 * Stand-in for the device SDK: a monitor that only keeps the count.
 */
public class SimpleMonitor implements OperationMonitor {
    private volatile long bytesTransferred = 0;

    @Override
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    @Override
    public void setBytesTransferred(long bytes) {
        bytesTransferred = bytes;
    }
}
