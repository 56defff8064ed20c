package com.amazon.clouddrive.device.config;

/**
 * Stand-in for the device SDK: the settings of the stand-in service, read by key, with a stage
 * (mode) that picks "key.mode" over "key".
 */
public abstract class Configuration {
    private static Configuration instance = null;

    private volatile String mode = "prod";

    protected static synchronized void setInstance(Configuration configuration) {
        instance = configuration;
    }

    /** Loads the settings on first use when nothing has initialized them yet. */
    public static synchronized Configuration getInstance() {
        if (instance == null) {
            PropertyConfiguration.initialize();
        }
        return instance;
    }

    /** The value of the key, or null. */
    public abstract String getString(String key);

    /** The value of key.mode, else the value of key. */
    public String getValue(String key) {
        String value = getString(key + "." + mode);
        return value != null ? value : getString(key);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
