package com.amazon.clouddrive.device.client;

/**
 * Stand-in for the device SDK: what an upload does when the name is taken.
 */
public enum ConflictResolution {
    RENAME, OVERWRITE, NONE;

    /** Null for an unknown name. */
    public static ConflictResolution fromString(String name) {
        for (ConflictResolution c : values()) {
            if (c.name().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }
}
