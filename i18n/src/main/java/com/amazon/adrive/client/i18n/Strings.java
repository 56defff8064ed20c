/*
 * Names the UI text entries by resource bundle key. Each key here is the prefix adrive_copeland_
 * followed by the constant name in lower case, e.g. AWING_TITLE holds adrive_copeland_awing_title.
 * getKey hands that string to LocaleResource.get, which reads it from the chosen bundle and
 * re-decodes it as UTF-8. It then runs the text through AmznString with the SUBSTITUTES map,
 * merged with the caller's map when the Map overload is used.
 */
package com.amazon.adrive.client.i18n;

/**
 * Constant order carries no meaning for LocaleResource, which reads only getKey; related keys are
 * not grouped, so families such as the file size units are spread through the list.
 */
public enum Strings implements Property{ 
    /**
     * Renaming a constant leaves the lookup intact. A key string that the chosen bundle lacks
     * makes get(Property) return the constant name between exclamation marks, e.g.
     * !AWING_BTN_TITLE_CLOSE!.
     */
    AWING_BTN_TITLE_CLOSE("adrive_copeland_awing_btn_title_close"),
    AWING_BTN_TITLE_UPLOAD("adrive_copeland_awing_btn_title_upload"),
    AWING_UPLOAD_DIALOG_TITLE("adrive_copeland_awing_upload_dialog_title"),
    AWING_DOWNLOAD_DIALOG_TITLE("adrive_copeland_awing_download_dialog_title"),
    AWING_TOUR_PAGE_NUM("adrive_copeland_awing_tour_page_num"),
    /**
     * Error entries come in pairs, a short AWING_ERR_ key and a matching _DESC key, such as
     * AWING_ERR_NO_SERVICE further down; each member of a pair is looked up on its own.
     */
    AWING_ERR_NO_SERVICE_DESC("adrive_copeland_awing_err_no_service_desc"),
    AWING_UPLOAD_OUTOFQUOTA("adrive_copeland_awing_upload_outofquota"),
    AWING_ERROR_TABLE_HEADER_NAME("adrive_copeland_awing_error_table_header_name"),
    AWING_ERROR_BTN_CLEAR_DOWNLOAD_ERROR("adrive_copeland_awing_error_btn_clear_download_error"),
    /**
     * Login error messages use four keys: no email, no password, wrong email or password, and
     * unable to sign in.
     */
    AWING_LOGIN_ERR_MSG_UNABLE_SIGN("adrive_copeland_awing_login_err_msg_unable_sign"),
    AWING_ERROR_TAB_HEADER_DOWNLOAD_ERROR("adrive_copeland_awing_error_tab_header_download_error"),
    AWING_TOS_BTN_CANCEL("adrive_copeland_awing_tos_btn_cancel"),
    /**
     * Upload and download each have status keys for scheduled, paused, resumed, completed,
     * cancelled and errored, while the transfer keys cover only cancelled, paused and resumed.
     */
    AWING_DOWNLOAD_RESUMED("adrive_copeland_awing_download_resumed"),
    AWING_ERR_FILE_CANNOT_BE_WRITTEN("adrive_copeland_awing_err_file_cannot_be_written"),
    AWING_ERROR_MENU_OPEN_THIS_FILE("adrive_copeland_awing_error_menu_open_this_file"),
    AWING_TOUR_BTN_SKIP_TOUR("adrive_copeland_awing_tour_btn_skip_tour"),
    AWING_CONFLICT_STR_OVERWRITE_DESCRIPTION("adrive_copeland_awing_conflict_str_overwrite_description"),
    AWING_LOGIN_CKB_KEEP_ME_SIGN_IN_TOOLTIP("adrive_copeland_awing_login_ckb_keep_me_sign_in_tooltip"),
    AWING_TOUR_BTN_FINISH("adrive_copeland_awing_tour_btn_finish"),
    /**
     * The four file size unit keys (bytes, kilobytes, megabytes and gigabytes) are separate
     * entries; the others appear further down.
     */
    AWING_UNIT_FILE_SIZE_MEGABYTES("adrive_copeland_awing_unit_file_size_megabytes"),
    AWING_TITLE("adrive_copeland_awing_title"),
    AWING_DOWNLOAD_COMPLETED("adrive_copeland_awing_download_completed"),
    AWING_DOWNLOAD_CANCELLED("adrive_copeland_awing_download_cancelled"),
    AWING_LOGIN_LBL_FORGET_PASSWORD("adrive_copeland_awing_login_lbl_forget_password"),
    AWING_LOGIN_BTN_CANCEL("adrive_copeland_awing_login_btn_cancel"),
    AWING_ERR_OVER_QUOTA_DESC("adrive_copeland_awing_err_over_quota_desc"),
    AWING_LOGIN_LBL_CREATE_ACCOUNT("adrive_copeland_awing_login_lbl_create_account"),
    AWING_UNIT_FILE_SIZE_GIGABYTES("adrive_copeland_awing_unit_file_size_gigabytes"),
    AWING_LOGIN_LBL_EMAIL("adrive_copeland_awing_login_lbl_email"),
    AWING_DOWNLOAD_ERRORED("adrive_copeland_awing_download_errored"),
    /**
     * Conflict keys cover four buttons (skip, cancel, replace, keep), descriptions for overwrite,
     * skip and rename, a general description and an action prompt, all spread through the list.
     */
    AWING_CONFLICT_BTN_SKIP("adrive_copeland_awing_conflict_btn_skip"),
    AWING_ERR_NO_NETWORK_DESC("adrive_copeland_awing_err_no_network_desc"),
    AWING_UPLOAD_RESUMED("adrive_copeland_awing_upload_resumed"),
    AWING_TRANSFER_CANCELLED("adrive_copeland_awing_transfer_cancelled"),
    AWING_ERR_GENERAL_ERROR("adrive_copeland_awing_err_general_error"),
    AWING_UPLOAD_COMPLETED("adrive_copeland_awing_upload_completed"),
    AWING_ERROR_MENU_CLEAR_THIS_ERROR("adrive_copeland_awing_error_menu_clear_this_error"),
    AWING_UPLOAD_CANCELLED("adrive_copeland_awing_upload_cancelled"),
    AWING_TOUR_BTN_PREVIOUS("adrive_copeland_awing_tour_btn_previous"),
    AWING_ERROR_TAB_HEADER_UPLOAD_ERROR("adrive_copeland_awing_error_tab_header_upload_error"),
    AWING_ERR_FILE_CANNOT_BE_WRITTEN_DESC("adrive_copeland_awing_err_file_cannot_be_written_desc"),
    AWING_ERROR_BTN_CLEAR_UPLOAD_ERROR("adrive_copeland_awing_error_btn_clear_upload_error"),
    AWING_ERR_FILE_TOO_BIG_DESC("adrive_copeland_awing_err_file_too_big_desc"),
    AWING_UNIT_FILE_SIZE_KILOBYTES("adrive_copeland_awing_unit_file_size_kilobytes"),
    AWING_CONFLICT_STR_SKIP_DESCRIPTION("adrive_copeland_awing_conflict_str_skip_description"),
    AWING_DOWNLOAD_SCHEDULED("adrive_copeland_awing_download_scheduled"),
    AWING_LOGIN_BTN_SIGN("adrive_copeland_awing_login_btn_sign"),
    /**
     * Tour text comes as main and minor entries for pages 1 to 4, and main page 1 also has a
     * _SHORT variant listed after it.
     */
    AWING_TOUR_MINOR_PAGE4("adrive_copeland_awing_tour_minor_page4"),
    AWING_TRANSFER_PAUSED("adrive_copeland_awing_transfer_paused"),
    AWING_TOUR_MINOR_PAGE3("adrive_copeland_awing_tour_minor_page3"),
    AWING_DND_CLOSE_MSG("adrive_copeland_awing_dnd_close_msg"),
    AWING_TOUR_MINOR_PAGE2("adrive_copeland_awing_tour_minor_page2"),
    AWING_ERR_GENERAL_ERROR_DESC("adrive_copeland_awing_err_general_error_desc"),
    AWING_TOUR_MINOR_PAGE1("adrive_copeland_awing_tour_minor_page1"),
    AWING_DND_UPLOADING("adrive_copeland_awing_dnd_uploading"),
    AWING_TOS_LBL_TITLE("adrive_copeland_awing_tos_lbl_title"),
    AWING_UNIT_FILE_SIZE_BYTES("adrive_copeland_awing_unit_file_size_bytes"),
    AWING_APPICON_HIGHLIGHT_TITLE("adrive_copeland_awing_appicon_highlight_title"),
    AWING_ERR_NO_NETWORK("adrive_copeland_awing_err_no_network"),
    AWING_UPLOAD_ERRORED("adrive_copeland_awing_upload_errored"),
    AWING_ERROR_TABLE_HEADER_ERROR("adrive_copeland_awing_error_table_header_error"),
    AWING_DOWNLOAD_PAUSED("adrive_copeland_awing_download_paused"),
    AWING_LOGIN_ERR_MSG_NO_EMAIL("adrive_copeland_awing_login_err_msg_no_email"),
    AWING_UPLOAD_SCHEDULED("adrive_copeland_awing_upload_scheduled"),
    AWING_CONFLICT_BTN_CANCEL("adrive_copeland_awing_conflict_btn_cancel"),
    AWING_ERROR_TABLE_HEADER_DATE("adrive_copeland_awing_error_table_header_date"),
    AWING_LOGIN_ERR_MSG_WRONG_EMAIL_PASSWORD("adrive_copeland_awing_login_err_msg_wrong_email_password"),
    AWING_CONFLICT_STR_RENAME_DESCRIPTION("adrive_copeland_awing_conflict_str_rename_description"),
    AWING_LOGIN_CKB_KEEP_ME_SIGN_IN("adrive_copeland_awing_login_ckb_keep_me_sign_in"),
    AWING_ERROR_MENU_ABOUT_THIS_ERROR("adrive_copeland_awing_error_menu_about_this_error"),
    AWING_UPLOAD_PAUSED("adrive_copeland_awing_upload_paused"),
    AWING_TOS_CHKBOX_READ_AND_AGREE("adrive_copeland_awing_tos_chkbox_read_and_agree"),
    AWING_LOGIN_LBL_PASSWORD("adrive_copeland_awing_login_lbl_password"),
    AWING_ERR_NO_SERVICE("adrive_copeland_awing_err_no_service"),
    AWING_TOUR_BTN_NEXT("adrive_copeland_awing_tour_btn_next"),
    AWING_CONFLICT_STR_DESCRIPTION("adrive_copeland_awing_conflict_str_description"),
    AWING_TOS_BTN_CONTINUE("adrive_copeland_awing_tos_btn_continue"),
    AWING_ERR_FILE_TOO_BIG("adrive_copeland_awing_err_file_too_big"),
    AWING_ERR_OVER_QUOTA("adrive_copeland_awing_err_over_quota"),
    AWING_TRANSFER_RESUMED("adrive_copeland_awing_transfer_resumed"),
    AWING_CONFLICT_STR_ACTION_PROMPT("adrive_copeland_awing_conflict_str_action_prompt"),
    AWING_ERR_FILE_IS_NOT_SUPPORTED_DESC("adrive_copeland_awing_err_file_is_not_supported_desc"),
    AWING_ERROR_TABLE_HEADER_SIZE("adrive_copeland_awing_error_table_header_size"),
    AWING_ERR_FILE_NOT_FOUND("adrive_copeland_awing_err_file_not_found"),
    AWING_ABOUT_TITLE("adrive_copeland_awing_about_title"),
    AWING_CONFLICT_BTN_REPLACE("adrive_copeland_awing_conflict_btn_replace"),
    AWING_ABOUT_ABOUT("adrive_copeland_awing_about_about"),
    AWING_DND_CLICK_MSG("adrive_copeland_awing_dnd_click_msg"),
    AWING_LOGIN_ERR_MSG_NO_PASSWORD("adrive_copeland_awing_login_err_msg_no_password"),
    AWING_ERR_FILE_NOT_FOUND_DESC("adrive_copeland_awing_err_file_not_found_desc"),
    AWING_CONFLICT_BTN_KEEP("adrive_copeland_awing_conflict_btn_keep"),
    AWING_APPICON_HIGHLIGHT_MSG("adrive_copeland_awing_appicon_highlight_msg"),
    AWING_TOUR_MAIN_PAGE4("adrive_copeland_awing_tour_main_page4"),
    AWING_TOUR_MAIN_PAGE3("adrive_copeland_awing_tour_main_page3"),
    AWING_TOUR_MAIN_PAGE2("adrive_copeland_awing_tour_main_page2"),
    AWING_ERR_FILE_IS_NOT_SUPPORTED("adrive_copeland_awing_err_file_is_not_supported"),
    AWING_TOUR_MAIN_PAGE1("adrive_copeland_awing_tour_main_page1"),   
    AWING_TOUR_MAIN_PAGE1_SHORT("adrive_copeland_awing_tour_main_page1_short"),
    AWING_TOS_LBL_VIEW("adrive_copeland_awing_tos_lbl_view"),
    /**
     * The semicolon after the last constant closes the constant list; a new constant goes before
     * it, with a comma.
     */
    AWING_DOWNLOAD_DEFAULT_FOLDER("adrive_copeland_awing_download_default_folder");
 /**
  * Set once per constant and returned unchanged, so the key is exactly the literal written in the
  * constant list.
  */
 private final String key;  
 private Strings(String key) {
     this.key = key;
 }
 /**
  * Implements Property, the only accessor LocaleResource needs; it uses the constant's name only
  * in the missing-key marker and the log message.
  */
 @Override
 public String getKey() {
     return this.key;
 }
}
