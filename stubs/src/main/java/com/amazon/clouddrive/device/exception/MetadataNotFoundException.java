package com.amazon.clouddrive.device.exception;

/**
 * Stand-in for the device SDK.
 */
public class MetadataNotFoundException extends CloudDriveException {
    private static final long serialVersionUID = 1L;

    public MetadataNotFoundException(String message) {
        super(message);
    }
}
