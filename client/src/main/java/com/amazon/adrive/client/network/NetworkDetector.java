/*
 * An empty public class that declares no fields or methods.
 */
package com.amazon.adrive.client.network;

public class NetworkDetector {
}
