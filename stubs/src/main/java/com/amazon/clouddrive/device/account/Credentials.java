package com.amazon.clouddrive.device.account;

/**
 * Stand-in for the device SDK: what a device signs in with.
 */
public interface Credentials {
}
