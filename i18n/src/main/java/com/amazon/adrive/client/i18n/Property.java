/*
 * Declares the single accessor that LocaleResource's get methods call to find a bundle key.
 */
package com.amazon.adrive.client.i18n;

public interface Property {
	String getKey();
}
