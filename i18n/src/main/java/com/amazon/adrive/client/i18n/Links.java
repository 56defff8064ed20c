/*
 * Maps eight link entries to resource bundle keys, which getKey passes to LocaleResource.get for
 * lookup in a bundle such as the links one.
 */
package com.amazon.adrive.client.i18n;

public enum Links implements Property{ 
    AWING_CLOUD_DRIVE_WEBPAGE("adrive_copeland_awing_cloud_drive_webpage"),
    AWING_MANAGEPAGE("adrive_copeland_awing_managepage"),
    AWING_CLOUD_DRIVE_UPLOAD("adrive_copeland_awing_cloud_drive_upload"),
    AWING_ALLHELPTOPICS_LINK("adrive_copeland_awing_allhelptopics_link"),
    AWING_WWW_AMAZON_COM("adrive_copeland_awing_www_amazon_com"),
    AWING_CREATE_ACCOUNT("adrive_copeland_awing_create_account"),
    AWING_FEEDBACK("adrive_copeland_awing_feedback"),
    AWING_FORGET_PASSWORD("adrive_copeland_awing_forget_password");  
 private final String key;
 private Links(String key) {
     this.key = key;
 }
 /**
  * A key missing from the bundle comes back from LocaleResource.get(Property) as the constant name
  * wrapped in exclamation marks.
  */
 @Override
 public String getKey() {
     return this.key;
 }
}
