/*
 * Maps twelve image entries to resource bundle keys: each constant keeps its key string, and
 * getKey returns it so LocaleResource.get can fetch the entry from a bundle such as the images
 * one, re-decode it as UTF-8 and pass it through the token substitution.
 */
package com.amazon.adrive.client.i18n;

public enum Images implements Property {
    AWING_TOU_GRADIENT("adrive_copeland_awing_tou_gradient"),
    AWING_TOUR_BG("adrive_copeland_awing_tour_bg"),
    AWING_DRAGDROP_TRAY_ICON("adrive_copeland_awing_dragdrop_tray_icon"),
    AWING_ABOUT_BG("adrive_copeland_awing_about_bg"),
    AWING_LOGIN_ERR_ICON_32("adrive_copeland_awing_login_err_icon_32"),
    AWING_LOGIN_SPAN("adrive_copeland_awing_login_span"),
    AWING_LOGIN_BACKGROUND("adrive_copeland_awing_login_background"),
    AWING_CNFLCT_APP_ICON_48("adrive_copeland_awing_cnflct_app_icon_48"),
    AWING_DRAGDROP_HIGHLIGHT("adrive_copeland_awing_dragdrop_highlight"),
    AWING_LOGIN_ERR_ICON_16("adrive_copeland_awing_login_err_icon_16"),
    AWING_DRAGDROP_IDLE("adrive_copeland_awing_dragdrop_idle"),
    AWING_APP_ICON_64("adrive_copeland_awing_app_icon_64");
      
    /**
     * Lookups read only this string, never the constant name.
     */
    private final String key;
      
    private Images(String key) {
      this.key = key;
    }

    @Override
    public String getKey() {
      return this.key;
    }
}
