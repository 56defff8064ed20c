/*
 * Chooses the UI font face and sizes from the operating system at class load. On Windows the
 * large, small and button sizes are 15, 13 and 15 points; elsewhere they are 13, 12 and 13.
 * FONT_BTN is built from those values.
 */
package com.amazon.adrive.client.common;

import com.amazon.adrive.client.gui.platforms.OS;

import java.awt.Font;

public final class UISetting {
    public static final String FONT_NAME = OS.isWindows() ? "Segoe UI" : "Lucida Grande";

    // Base font size setting
    public static final int FONT_SIZE_13 = 13;
    public static final int FONT_SIZE_15 = 15;

    // Font size for difference scenarios
    public static final int FONT_SIZE_LARGE = OS.isWindows() ? FONT_SIZE_15 : FONT_SIZE_13;
    public static final int FONT_SIZE_SMALL = OS.isWindows() ? FONT_SIZE_13 : FONT_SIZE_13 - 1;
    public static final int FONT_SIZE_BTN = OS.isWindows() ? FONT_SIZE_15 : FONT_SIZE_13;

    public static final Font FONT_BTN = new Font(FONT_NAME, Font.PLAIN, FONT_SIZE_BTN);

}
