/*
 * Handles control requests from the local service. process reads the action parameter and runs at
 * most one branch: pause, resume or cancel a transfer through the injected FileTransferManager,
 * log in or out, shut down, raise a window, prompt for a folder or an upload, or open a named
 * page. Page names resolve through a static map filled once at class load. Most branches reply
 * with a fixed success string. The upload picker replies with an empty JSON object or a callback
 * call, and a blank action gets the unformatted-request error text.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.LoginForm;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.JAboutFrame;
import com.amazon.adrive.client.gui.JDragDropFrame;
import com.amazon.adrive.client.gui.JErrorsFrame;
import com.amazon.adrive.client.gui.JStatusFrame;
import com.amazon.adrive.client.gui.JTourFrame;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.i18n.Links;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.localfolder.LocalFolderManagerImpl;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.JettyServer;
import com.amazon.adrive.client.localsvc.UrlLauncher;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlWorker implements ServletWorker {
    private static final Logger logger = LoggerFactory.getLogger(ControlWorker.class);

    /**
     * Static and filled only by the block below; keys are the URL-name values accepted by the
     * launch-URL action.
     */
    private static final Map<String, Links> pageMap = new HashMap<String, Links>();

    static {
        pageMap.put(AmznCDConstants.STR_CD_LS_CTRL_URL_CLOUDDRIVE, Links.AWING_CLOUD_DRIVE_WEBPAGE);
        pageMap.put(AmznCDConstants.STR_CD_LS_CTRL_URL_UPLOADS, Links.AWING_CLOUD_DRIVE_UPLOAD);
        pageMap.put(AmznCDConstants.STR_CD_LS_CTRL_URL_FEEDBACK, Links.AWING_FEEDBACK);
        pageMap.put(AmznCDConstants.STR_CD_LS_CTRL_URL_MANAGE, Links.AWING_MANAGEPAGE);
        pageMap.put(AmznCDConstants.STR_CD_LS_CTRL_URL_HELP, Links.AWING_ALLHELPTOPICS_LINK);
    }

    private final FileTransferManager fileTransferManager;

    public ControlWorker(FileTransferManager fileTransferManager) {
        this.fileTransferManager = fileTransferManager;
    }

    @Override
    public String process(Map<String, String> paras) {
        // Returned only when the action parameter is missing or blank.
        final ErrorRequest errReq = ErrorRequest.UN_FORMATTED_REQUEST;
        final String action = paras.get(AmznCDConstants.STR_CD_LS_ACTION);

        if (StringUtils.isBlank(action)) {
            logger.error("No action is set in this control request. " + "Parameters: {}", paras);
            return errReq.toString();
        }

        // May be null; passed unchanged to pause, resume and cancel and ignored by every other
        // action.
        final String taskId = paras.get(AmznCDConstants.STR_CD_LS_TASK_ID);

        SingletonContainer singletonContainer = SingletonContainer.getInstance();

        // Actions are matched case-sensitively and only the first match runs; an action matching
        // none still falls through to the generic success reply.
        if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_PAUSE))
            fileTransferManager.pause(taskId);
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_RESUME))
            fileTransferManager.resume(taskId);
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_CANCEL))
            fileTransferManager.cancel(taskId);
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_LOGIN))
            this.login();
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_LOGOUT))
            this.logout();
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_SHUTDOWN))
            this.shutdown();
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_SHOWPROGRESS))
            JStatusFrame.getInstance().setVisible(true);
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_SHOWERRORS)) {
            // Refreshed first, then raised, so the window comes forward already refreshed.
            JErrorsFrame.getInstance().refresh();
            JErrorsFrame.getInstance().setOnTop();
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_PICKDLDIR))
            LocalFolderManagerImpl.getInstance().doPromptSaveToFolder();
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_TOUR))
            JTourFrame.getInstance().start();
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_ABOUT))
            JAboutFrame.getInstance().setOnTop();
        else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_UPLOADPICKER)) {
            String cloudPath = paras.get(AmznCDConstants.STR_CD_LS_CLOUD_PATH);
            // A missing or blank cloud path falls back to the root "/" before the platform upload
            // prompt opens.
            cloudPath = StringUtils.isBlank(cloudPath) ? "/" : cloudPath;
            OS.getOSOperation().promptForUpload(cloudPath);

            // With callback "cb" the reply is "cb()", without one it is "{}"; neither reply
            // carries what the user picked.
            String callback = paras.get(AmznCDConstants.STR_CD_LS_CALLBACK);
            if (StringUtils.isBlank(callback))
                return "{}";
            else
                return callback + "()";
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_DRAGDROP)) {
            // Fetched from the container and cast; display is called with false, then setOnTop
            // raises the frame.
            JDragDropFrame frame = (JDragDropFrame) singletonContainer.get(Singleton.DRAGANDDROPFRAME);
            frame.display(false);
            frame.setOnTop();
        } else if (action.equals(AmznCDConstants.STR_CD_LS_CTRL_ACTION_LAUNCHURL)) {
            final String urlName = paras.get(AmznCDConstants.STR_CD_LS_CTRL_URLNAME);
            // A blank name returns "{}", while an unmapped name reaches openUrl, opens nothing and
            // still gets the success text.
            if (StringUtils.isBlank(urlName))
                return "{}";

            openUrl(urlName);
        }

        return "Request has been processed.";
    }

    /**
     * An unmapped name is ignored silently, so no page opens and nothing is logged.
     */
    private void openUrl(String urlName) {
        UrlLauncher urlLauncher = (UrlLauncher) SingletonContainer.getInstance().get(Singleton.URLLAUNCHER);
        Links lnk = pageMap.get(urlName);
        if (lnk != null) {
            urlLauncher.openPage(lnk);
        }
    }

    /**
     * Returns at once if already logged in; a user cancel is only logged as a warning, so the
     * caller still replies with success.
     */
    private void login() {
        AuthorizationManager authM = AuthorizationManager.getInstance();
        assert null != authM;

        if (authM.getState().equals(AuthorizationManager.State.LOGGED_IN))
            return;
        try {
            authM.logIn();
        }
        catch (LoginForm.LoginCancelledException e) {
            logger.warn("User cancelled login", e);
        }
    }

    /**
     * Already logged out means no call, so repeated logout requests do nothing.
     */
    private void logout() {
        AuthorizationManager authM = AuthorizationManager.getInstance();
        assert null != authM;
        if (authM.getState().equals(AuthorizationManager.State.LOGGED_OUT))
            return;
        authM.logOut();
    }

    /**
     * Transfers stop before the local server; if either throws, the error is logged and the JVM
     * exits with status -1.
     */
    private void shutdown() {
        try {
            fileTransferManager.shutdown();
            JettyServer.getInstance().shutdown();
        } catch (Exception e) {
            logger.error("Local Service shutdown exception", e);
            System.exit(-1);
        }
    }

}
