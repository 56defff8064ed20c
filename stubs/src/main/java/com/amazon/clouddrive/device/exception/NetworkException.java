package com.amazon.clouddrive.device.exception;

/**
 * Stand-in for the device SDK: the service could not be reached.
 */
public class NetworkException extends CloudDriveException {
    private static final long serialVersionUID = 1L;

    public NetworkException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}
