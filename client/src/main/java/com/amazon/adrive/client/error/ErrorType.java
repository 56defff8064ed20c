/*
 * Error categories shown to the user, each pairing a numeric code with a localized title and
 * description. The text is fetched from the string resources when the enum is first initialized,
 * passed through the constructor and kept in final fields, so it never changes afterward. fromCode
 * turns a numeric code back into its constant through a map that is built once, after all
 * constants exist.
 */
package com.amazon.adrive.client.error;

import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.LocaleResource.Type;
import com.amazon.adrive.client.i18n.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes 0 to 3 cover general, quota, service and network failures, while file-level errors start
 * at 257. Every code must stay unique for fromCode to find the right constant.
 */
public enum ErrorType {

    /* the error title strings are defined in awing_Strings*_properties */
    GENERAL_ERROR(0, LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_GENERAL_ERROR),
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_GENERAL_ERROR_DESC)), // Unknown
                                                                                                       // errors
    OVER_QUOTA(1, LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_OVER_QUOTA),
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_OVER_QUOTA_DESC)), // Storage
                                                                                                   // quota
                                                                                                   // errors
    NO_SERVICE(2, LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_NO_SERVICE),
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_NO_SERVICE_DESC)), // ACD
                                                                                                   // service
                                                                                                   // is
                                                                                                   // down
    NO_NETWORK(3, LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_NO_NETWORK),
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_NO_NETWORK_DESC)), // Network
                                                                                                   // unavailable
    FILE_TOO_BIG(257, LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_FILE_TOO_BIG),
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_FILE_TOO_BIG_DESC)),
    FILE_NOT_FOUND(258, LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_FILE_NOT_FOUND),
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_FILE_NOT_FOUND_DESC)), // 404
    FILE_CANNOT_BE_WRITTEN(
            259,
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_FILE_CANNOT_BE_WRITTEN),
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_FILE_CANNOT_BE_WRITTEN_DESC)), // Disk
                                                                                                                   // is
                                                                                                                   // full,
                                                                                                                   // or
                                                                                                                   // the
                                                                                                                   // user
                                                                                                                   // doesn't
                                                                                                                   // have
                                                                                                                   // the
                                                                                                                   // access.
    FILE_IS_NOT_SUPPORTED(
            260,
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_FILE_IS_NOT_SUPPORTED),
            LocaleResource.getLocaleResource(Type.STRING).get(Strings.AWING_ERR_FILE_IS_NOT_SUPPORTED_DESC));

    /**
     * Numeric identity of the error, used as the key in codeMap.
     */
    private final int errCode;
    private final String title;
    private final String desc;

    ErrorType(int type, String errorTitle, String errorDesc) {
        this.errCode = type;
        this.title = errorTitle;
        this.desc = errorDesc;
    }

    public String getErrTitle() {
        return this.title;
    }

    /**
     * Looks up the code in codeMap. A code with no constant, such as 4, or a null argument returns
     * null, so callers must handle a missing result. Integer keys compare by value, so any boxed
     * int matching a defined code finds it.
     */
    public static ErrorType fromCode(Integer code) {
        return codeMap.get(code);
    }

    public int getErrCode() {
        return this.errCode;
    }

    public String getErrDesc() {
        return desc;
    }

    /**
     * Filled in the static block rather than from the constructor, because an enum constructor may
     * not read its own non-constant static fields; by the time the block runs, values() returns
     * every constant.
     */
    private static final Map<Integer, ErrorType> codeMap = new HashMap<Integer, ErrorType>();

    static {
        // If two constants ever shared a code, put would keep the later one and fromCode would
        // never return the earlier one.
        for (ErrorType err : values()) {
            codeMap.put(err.errCode, err);
        }
    }
}
