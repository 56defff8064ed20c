/*
 * Fixed names and values shared by the desktop client and its local HTTP service, which listens at
 * the address built from CD_LS_PORT. Most strings are URL path segments, request parameter keys or
 * parameter values for file transfers, control actions, queries and polling, so both sides must
 * use exactly the same text. CtrlTaskId wraps the three task-ID strings in an enum with a reverse
 * lookup. ACD_DOMAINS exposes a read-only set that is filled once at class load.
 */
package com.amazon.adrive.client.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AmznCDConstants {

    /* Common constants */
    // all constants here shall be constant values that cannot be modified
    public static final String STR_AWING_VERSION = "1.4.0";
    public static final int CD_LS_PORT = 9333;
    public static final String CD_LS_URL = "http://localhost:" + CD_LS_PORT + "/";
    public static final String FIRST_TIME = "first_time_run";

    public static final String AWING_PROPERTIES = "/resources/properties/awing.properties";

    public static final String STR_CD_LS_ACTION = "action";

    public static final String STR_CD_LS_TASK_ID = "taskid";
    public static final String STR_CD_UPLOAD_TASK_ID = "upload";
    public static final String STR_CD_DOWNLOAD_TASK_ID = "download";
    public static final String STR_CD_ALL_TASK_ID = "all";

    /**
     * Task selector for control requests; toString returns the wire string rather than the
     * constant name, so All prints as "all".
     */
    public static enum CtrlTaskId {
        All(STR_CD_ALL_TASK_ID),
        Upload(STR_CD_UPLOAD_TASK_ID),
        Download(STR_CD_DOWNLOAD_TASK_ID);

        private final String taskId;

        CtrlTaskId(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public String toString() {
            return this.taskId;
        }

        /**
         * Lower-cases the input before the lookup, so "Upload" and "UPLOAD" both give Upload. An
         * unknown string returns null, and a null argument throws NullPointerException from
         * toLowerCase.
         */
        public static CtrlTaskId fromString(String taskId) {
            return stringToEnum.get(taskId.toLowerCase());
        }

        /**
         * Must stay declared before the static block below: Java creates the enum constants first,
         * then runs static initializers in text order, so the block fills a map that already
         * exists. Keys come from toString, so they are the lower-case wire strings that fromString
         * expects.
         */
        private static final Map<String, CtrlTaskId> stringToEnum = new HashMap<String, CtrlTaskId>();
        static {
            for (CtrlTaskId cid: values()) {
                stringToEnum.put(cid.toString(), cid);
            }
        }
    }

    public static final String STR_CD_LS_FT = "filetransfer";

    /**
     * Holds the same text as STR_CD_UPLOAD_TASK_ID but is a separate constant, so changing one
     * does not change the other.
     */
    public static final String STR_CD_LS_FT_UPLOAD = "upload";
    public static final String STR_CD_LS_FT_DOWNLOAD = "download";
    public static final String STR_CD_LS_FT_DOWNLOAD_SELECTION = "downloadselection";
    public static final String STR_CD_LS_SELECTION = "selection";
    public static final String STR_CD_LS_LOCAL_PATH = "localpath";
    public static final String STR_CD_LS_CLOUD_PATH = "cloudpath";

    public static final String STR_CD_LS_CONFLICT_RESOLUTION = "conflicts";

    public static final String STR_CD_LS_CTRL = "control";

    public static final String STR_CD_LS_CTRL_ACTION_PAUSE = "pause";
    public static final String STR_CD_LS_CTRL_ACTION_RESUME = "resume";
    public static final String STR_CD_LS_CTRL_ACTION_CANCEL = "cancel";
    public static final String STR_CD_LS_CTRL_ACTION_SHUTDOWN = "shutdown";
    public static final String STR_CD_LS_CTRL_ACTION_LOGIN = "login";
    public static final String STR_CD_LS_CTRL_ACTION_LOGOUT = "logout";
    public static final String STR_CD_LS_CTRL_ACTION_SHOWPROGRESS = "showprogress";
    public static final String STR_CD_LS_CTRL_ACTION_SHOWERRORS = "showerrors";
    public static final String STR_CD_LS_CTRL_ACTION_TOUR = "showtour";
    public static final String STR_CD_LS_CTRL_ACTION_PICKDLDIR = "pickdldir";
    public static final String STR_CD_LS_CTRL_ACTION_UPLOADPICKER = "showuploadpicker";
    // About
    public static final String STR_CD_LS_CTRL_ACTION_ABOUT = "showabout";
    // Drag n Drop
    public static final String STR_CD_LS_CTRL_ACTION_DRAGDROP = "showdragdrop";
    // Launch a web URL
    public static final String STR_CD_LS_CTRL_ACTION_LAUNCHURL = "launchurl";
    public static final String STR_CD_LS_CTRL_URLNAME = "urlname";
    public static final String STR_CD_LS_CTRL_URL_FEEDBACK = "feedback";
    public static final String STR_CD_LS_CTRL_URL_CLOUDDRIVE = "clouddrive";
    public static final String STR_CD_LS_CTRL_URL_UPLOADS = "uploads";
    public static final String STR_CD_LS_CTRL_URL_MANAGE = "managepage";
    public static final String STR_CD_LS_CTRL_URL_HELP = "help";
    // To deal with alwaysontop window behaviour
    public static final String STR_WINDOW_ALWAYS_ON_TOP = "alwaysontop";

    public static final String STR_CD_LS_QUERY = "query";
    public static final String STR_CD_LS_QUERY_ALIVE = "alive";
    public static final String STR_CD_LS_QUERY_DLDIR = "dldir";
    public static final String STR_CD_LS_QUERY_LOGINSTATE = "loginstate";
    /**
     * Equal in text to STR_CD_LS_ACTION; the two are independent constants and must be kept in
     * step by hand if either changes.
     */
    public static final String STR_CD_LS_QUERY_ACTION = "action";
    public static final String STR_CD_LS_QUERY_ACTION_PROGRESS = "progress";
    public static final String STR_TRANSFERSTATUS = "transferstatus";
    public static final String STORAGE_QUERY_ACTION = "storage";
    public static final String TOOLTIP_QUERY_ACTION = "tooltip";
    public static final String IPHOTO_EVENTS_QUERY_ACTION = "iphotoevents";
    public static final String IPHOTO_EVENTS_QUERY_LIBRARY_PATH = "librarypath";

    public static final String STR_CD_LS_POLL = "poll";

    public static final String TEXT_HTML_CHARSET_UTF_8 = "text/html;charset=utf-8";
    public static final String STR_TOKEN = "token";

    public static final String STR_CD_DEFAULT_CLOUD_PATH = "/Uploads";

    // unmodifiable set for testing ACD domain
    private static Set<String> domains = new HashSet<String>();
    static {
        domains.add("adrive");
    }
    /**
     * A read-only view over the private domains set: calling add or remove through it throws
     * UnsupportedOperationException, so new entries belong in the static block above.
     */
    public static final Set<String> ACD_DOMAINS = Collections.<String> unmodifiableSet(domains);

    // Suffix of temporary download files
    public static final String STR_CD_LS_TMP_DOWNLOAD_NAME = ".tmp";

    public static final int CD_LS_MOVING_WIN_SIZE = 30;
    public static final int CD_LS_DELAY_WIN_SIZE = 20;

    public static final String STR_CD_LS_CALLBACK = "callback";

}
