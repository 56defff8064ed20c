package com.amazon.clouddrive.device.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the device SDK: settings from /cloud-stand-in.properties, where a system property
 * of the same name wins.
 */
public class PropertyConfiguration extends Configuration {
    private final Properties settings = new Properties();

    private PropertyConfiguration() {
        try (InputStream in = PropertyConfiguration.class.getResourceAsStream("/cloud-stand-in.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the stand-in settings", e);
        }
    }

    public static void initialize() {
        setInstance(new PropertyConfiguration());
    }

    @Override
    public String getString(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }
}
