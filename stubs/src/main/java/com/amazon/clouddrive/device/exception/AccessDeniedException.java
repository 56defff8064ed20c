package com.amazon.clouddrive.device.exception;

/**
 * Stand-in for the device SDK.
 */
public class AccessDeniedException extends CloudDriveException {
    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String message) {
        super(message);
    }
}
