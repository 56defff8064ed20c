package com.amazon.clouddrive.device.exception;

/**
 * Stand-in for the device SDK.
 */
public class AccountNotFoundException extends CloudDriveException {
    private static final long serialVersionUID = 1L;

    public AccountNotFoundException(String message) {
        super(message);
    }
}
