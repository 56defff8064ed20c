package com.amazon.clouddrive.device.exception;

/**
 * Stand-in for the device SDK: a failed call to the cloud.
 */
public class CloudDriveException extends Exception {
    private static final long serialVersionUID = 1L;

    public CloudDriveException(String message) {
        super(message);
    }

    public CloudDriveException(String message, Throwable cause) {
        super(message, cause);
    }
}
