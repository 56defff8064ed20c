package com.amazon.clouddrive.device.exception;

/**
 * Stand-in for the device SDK.
 */
public class ObjectAlreadyExistsException extends CloudDriveException {
    private static final long serialVersionUID = 1L;

    public ObjectAlreadyExistsException(String message) {
        super(message);
    }
}
