package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.LoginForm;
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

    private static final Map<String, Links> pageMap = new HashMap<String, Links>();

    static {
        pageMap.put("clouddrive", Links.AWING_CLOUD_DRIVE_WEBPAGE);
        pageMap.put("uploads", Links.AWING_CLOUD_DRIVE_UPLOAD);
        pageMap.put("feedback", Links.AWING_FEEDBACK);
        pageMap.put("managepage", Links.AWING_MANAGEPAGE);
        pageMap.put("help", Links.AWING_ALLHELPTOPICS_LINK);
    }

    private final FileTransferManager fileTransferManager;

    public ControlWorker(FileTransferManager fileTransferManager) {
        this.fileTransferManager = fileTransferManager;
    }

    @Override
    public String process(Map<String, String> paras) {
        final ErrorRequest errReq = ErrorRequest.UN_FORMATTED_REQUEST;
        final String action = paras.get("action");

        if (StringUtils.isBlank(action)) {
            logger.error("No action is set in this control request. " + "Parameters: {}", paras);
            return errReq.toString();
        }

        final String taskId = paras.get("taskid");

        SingletonContainer singletonContainer = SingletonContainer.getInstance();

        if (action.equals("pause"))
            fileTransferManager.pause(taskId);
        else if (action.equals("resume"))
            fileTransferManager.resume(taskId);
        else if (action.equals("cancel"))
            fileTransferManager.cancel(taskId);
        else if (action.equals("login"))
            this.login();
        else if (action.equals("logout"))
            this.logout();
        else if (action.equals("shutdown"))
            this.shutdown();
        else if (action.equals("showprogress"))
            JStatusFrame.getInstance().setVisible(true);
        else if (action.equals("showerrors")) {
            JErrorsFrame.getInstance().refresh();
            JErrorsFrame.getInstance().setOnTop();
        } else if (action.equals("pickdldir"))
            LocalFolderManagerImpl.getInstance().doPromptSaveToFolder();
        else if (action.equals("showtour"))
            JTourFrame.getInstance().start();
        else if (action.equals("showabout"))
            JAboutFrame.getInstance().setOnTop();
        else if (action.equals("showuploadpicker")) {
            String cloudPath = paras.get("cloudpath");
            cloudPath = StringUtils.isBlank(cloudPath) ? "/" : cloudPath;
            OS.getOSOperation().promptForUpload(cloudPath);

            String callback = paras.get("callback");
            if (StringUtils.isBlank(callback))
                return "{}";
            else
                return callback + "()";
        } else if (action.equals("showdragdrop")) {
            JDragDropFrame frame = (JDragDropFrame) singletonContainer.get(Singleton.DRAGANDDROPFRAME);
            frame.display(false);
            frame.setOnTop();
        } else if (action.equals("launchurl")) {
            final String urlName = paras.get("urlname");
            if (StringUtils.isBlank(urlName))
                return "{}";

            openUrl(urlName);
        }

        return "Request has been processed.";
    }

    private void openUrl(String urlName) {
        UrlLauncher urlLauncher = (UrlLauncher) SingletonContainer.getInstance().get(Singleton.URLLAUNCHER);
        Links lnk = pageMap.get(urlName);
        if (lnk != null) {
            urlLauncher.openPage(lnk);
        }
    }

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

    private void logout() {
        AuthorizationManager authM = AuthorizationManager.getInstance();
        assert null != authM;
        if (authM.getState().equals(AuthorizationManager.State.LOGGED_OUT))
            return;
        authM.logOut();
    }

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
