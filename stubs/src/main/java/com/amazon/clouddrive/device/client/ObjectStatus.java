package com.amazon.clouddrive.device.client;

/**
 * Stand-in for the device SDK: an object's state in the cloud.
 */
public enum ObjectStatus {
    AVAILABLE, PENDING
}
