package com.amazon.adrive.client.task;

/**
 * Marker interface for download tasks.
 */
public interface Download {
}
