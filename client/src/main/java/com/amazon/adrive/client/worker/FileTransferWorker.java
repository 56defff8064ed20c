/*
 * Handles file transfer requests. process rejects a missing action and makes sure the user is
 * logged in, stopping if login is cancelled. It then sends upload or selection-download actions,
 * matched case-insensitively, to their handlers. Uploads parse a JSON array of local paths, choose
 * a conflict resolution and queue one file or folder task per existing path. Downloads decode a
 * selection and queue one task into the save-to folder. Scheduling work posts a SCHEDULED transfer
 * message through PostmanWorker, where a waiting long poll receives it.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.LoginForm;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.ConflictFormImpl;
import com.amazon.adrive.client.localfolder.LocalFolderManagerImpl;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.message.TransferMessage;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.FolderUploadTask;
import com.amazon.adrive.client.task.SelectionDownloadTask;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.adrive.client.utils.Encryptor;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferWorker implements ServletWorker {
    private static final Logger logger = LoggerFactory.getLogger(FileTransferWorker.class);

    final FileTransferManager fileTransferManager;

    public FileTransferWorker(FileTransferManager fileTransferManager) {
        this.fileTransferManager = fileTransferManager;
    }

    @Override
    public String process(Map<String, String> paras) {
        // Stays the accepted text unless the action is missing, login is cancelled or the action
        // is unknown; handler failures such as bad JSON or a cancelled prompt still return it.
        String strRet = "RequestAccepted!";
        String action = paras.get(AmznCDConstants.STR_CD_LS_ACTION);
        if (action == null) {
            strRet = "Un-supported Request!";
            return strRet;
        }

        // Login runs before the action is checked, so even an unsupported action can open the
        // login form.
        if (!AuthorizationManager.getInstance().getState().equals(AuthorizationManager.State.LOGGED_IN)) {
            try {
                AuthorizationManager.getInstance().logIn();
            } catch (LoginForm.LoginCancelledException e) {
                strRet = "Login has been cancelled.";
                logger.warn(strRet, e);
                return strRet;
            }
        }

        if (action.equalsIgnoreCase(AmznCDConstants.STR_CD_LS_FT_UPLOAD)) {
            procUploadRequest(paras);
        } else if (action.equalsIgnoreCase(AmznCDConstants.STR_CD_LS_FT_DOWNLOAD_SELECTION)) {
            procDownloadSelection(paras);
        } else {
            strRet = "Un-supported Request!";
            logger.warn(strRet);
        }
        return strRet;
    }

    private void procDownloadSelection(Map<String, String> paras) {
        String selection = paras.get(AmznCDConstants.STR_CD_LS_SELECTION);
        if (StringUtils.isBlank(selection)) {
            logger.info("No selection has been set");
            return;
        }

        // A null save-to folder ends the request before decoding, with nothing queued or posted.
        String destFolder = LocalFolderManagerImpl.getInstance().getSaveToFolder();
        if (destFolder == null) {
            logger.info("Destination Folder is null. Download has been Cancelled");
            return;
        }

        // A selection containing "{" is taken as plain JSON; anything else is decrypted with the
        // upper-cased root object id as key, and a failed decrypt ends the request.
        if (!selection.contains("{")) {
            // encrypted selection, keyed by the upper-cased root object id
            try {
                selection = Encryptor
                        .decrypt(AuthorizationManager.getInstance().getRootObjectId().toUpperCase(), selection);
            } catch (Encryptor.EncryptionException e) {
                logger.error("Decrypting selection error", e);
                return;
            }
            // Only the encrypted path clears download history, and only once the download parent
            // reports completed.
            if (fileTransferManager.isCompleted(fileTransferManager.getDownloadParent())) {
                fileTransferManager.clearHistory(AmznCDConstants.CtrlTaskId.Download);
            }
        } else {
            // plain JSON selection with escaped quotes
            selection = selection.replace("\"", "");
            // Runs after raw quotes are stripped, so only quotes sent as the entity survive:
            // {&#34;a&#34;:"x"} becomes {"a":x}. Swapping the two steps would strip the restored
            // quotes too.
            selection = selection.replace("&#34;", "\"");
        }

        logger.info("download saveToFolder: {}", destFolder);
        // The decoded selection string doubles as the task id.
        SelectionDownloadTask selTask = SelectionDownloadTask
                .builder(destFolder, selection, AuthorizationManager.getInstance().getCloudDriveClient()).taskId(selection)
                .build();

        fileTransferManager.executeTask(selTask, FileTransferManager.ExeType.NewRequest);

        Message msg = new TransferMessage(TransferMessage.Type.DOWNLOAD, TransferMessage.Event.SCHEDULED);
        PostmanWorker.getInstance().sendMessage(msg);
    }

    private void procUploadRequest(Map<String, String> paras) {
        boolean newFileUploaded = false;
        String cloudPath = paras.get(AmznCDConstants.STR_CD_LS_CLOUD_PATH);
        String conflicts = paras.get(AmznCDConstants.STR_CD_LS_CONFLICT_RESOLUTION);
        String localPathsJSON = paras.get(AmznCDConstants.STR_CD_LS_LOCAL_PATH);

        String localPaths[] = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // A malformed or non-array value is logged and the request ends with no tasks and no
            // message.
            localPaths = mapper.readValue(localPathsJSON, String[].class);
        } catch (Exception e) {
            logger.error("Parsing upload localPaths failed. ", e);
            return;
        }
        // Upload history is cleared before any path is checked, even if none turns out to exist.
        if (fileTransferManager.isCompleted(fileTransferManager.getUploadParent())) {
            fileTransferManager.clearHistory(AmznCDConstants.CtrlTaskId.Upload);
        }

        // No cloud path means the default-location flow; a path with no conflicts parameter may
        // prompt on clashes; a given value is upper-cased, parsed and passed on.
        if (StringUtils.isBlank(cloudPath))
            newFileUploaded = uploadFilesToCloud(localPaths);
        else if (conflicts == null)
            newFileUploaded = uploadFilesToCloud(localPaths, cloudPath);
        else {
            ConflictResolution conflictResolution = ConflictResolution.fromString(conflicts.toUpperCase());
            newFileUploaded = uploadFilesToCloud(localPaths, cloudPath, conflictResolution);
        }

        if (newFileUploaded) {
            Message msg = new TransferMessage(TransferMessage.Type.UPLOAD, TransferMessage.Event.SCHEDULED);
            PostmanWorker.getInstance().sendMessage(msg);
        }
    }

    /**
     * A null resolution lets the overload below check for clashes itself.
     */
    private boolean uploadFilesToCloud(String localPaths[], String cloudPath) {
        return uploadFilesToCloud(localPaths, cloudPath, null);
    }

    /**
     * Non-existent paths are dropped; if none remain it returns false. A name clash with no given
     * resolution opens one prompt for the whole batch, and a cancel (null) returns false with
     * nothing queued; with no clash the resolution becomes RENAME.
     */
    private boolean uploadFilesToCloud(String localPaths[], String cloudPath, ConflictResolution conflictResolution) {
        List<File> localFiles = new ArrayList<File>();
        for (String localPath : localPaths) {
            final File file = new File(localPath);
            if (file.exists())
                localFiles.add(file);
            else
                logger.warn("File does not exist or is not normal: {}", localPath);
        }

        logger.debug("User upload {} items", localFiles.size());
        if (localFiles.size() == 0)
            return false;

        // No type filter, so files and folders both count as clashes; a failed listing comes back
        // empty and never prompts.
        List<ObjectInfo> uploadFolderItems = listByPathSorted(cloudPath, null);

        // check name collision in the target folder
        Set<String> itemsInDefaultUploads = new HashSet<String>();
        for (ObjectInfo object : uploadFolderItems) {
            itemsInDefaultUploads.add(object.getName().toLowerCase());
        }

        if (conflictResolution == null) {
            for (File file : localFiles) {
                if (itemsInDefaultUploads.contains(file.getName().toLowerCase())) {
                    conflictResolution = ConflictFormImpl.promptConflictResolution();
                    if (conflictResolution == null) {
                        // cancelled upload
                        return false;
                    }
                    break;
                }
            }
        }
        if (conflictResolution == null) {
            conflictResolution = ConflictResolution.RENAME;
        }

        for (File file : localFiles) {
            TransferTask task = null;
            if (file.isFile()) {
                task = FileUploadTask
                        .builder(file.getAbsolutePath(), cloudPath,
                                AuthorizationManager.getInstance().getCloudDriveClient(), file.length())
                        .conflictResolution(conflictResolution).build();
            } else {
                task = FolderUploadTask
                        .builder(file.getAbsolutePath(), cloudPath, AuthorizationManager.getInstance().getCloudDriveClient())
                        .conflictResolution(conflictResolution).build();
            }
            fileTransferManager.executeTask(task, FileTransferManager.ExeType.NewRequest);
        }
        return true;
    }

    /**
     * Files go to the default cloud path. Folders go to "/" when the root already has a folder of
     * that name, otherwise to the default path. Root folder clashes are checked first; if that
     * prompts, the default-path check is skipped, and a null result cancels everything.
     */
    private boolean uploadFilesToCloud(String localPaths[]) {
        boolean newFileUploaded = false;

        // Replaced only by a prompt result, so with no clash every task uses RENAME.
        ConflictResolution conflictResolution = ConflictResolution.RENAME;

        final ArrayList<File> localFiles = new ArrayList<File>();
        Set<String> foldersInRoot = new HashSet<String>();

        boolean hasFolder = false;

        for (String localPath : localPaths) {
            final File file = new File(localPath);
            if (file.exists()) {
                localFiles.add(file);
                if (file.isDirectory())
                    hasFolder = true;
            } else
                logger.warn("File Not Exist or Not normal: {}", localPath);
        }

        logger.debug("User upload {} items", localFiles.size());
        if (localFiles.size() == 0)
            return newFileUploaded;

        // check folder collision
        boolean isPrompted = false;

        // foldersInRoot stays empty without a directory, which is harmless since only directories
        // consult it.
        if (hasFolder) { // only list if there is a folder
            List<ObjectInfo> rootItems = listByPathSorted("/", "FOLDER");
            for (ObjectInfo object : rootItems) {
                foldersInRoot.add(object.getName().toLowerCase());
            }

            for (File file : localFiles) {
                if (foldersInRoot.contains(file.getName().toLowerCase())) {
                    conflictResolution = ConflictFormImpl.promptConflictResolution();
                    isPrompted = true;
                    break;
                }
            }
        }

        // check items collision
        if (!isPrompted) { // only list cloud_root/Uploads if no prompted
            // Reached only if the root check did not prompt; any item here, file or folder, with a
            // matching lower-cased name triggers the prompt.
            List<ObjectInfo> uploadFolderItems = listByPathSorted(AmznCDConstants.STR_CD_DEFAULT_CLOUD_PATH, null);
            Set<String> itemsInDefaultUploads = new HashSet<String>();
            for (ObjectInfo object : uploadFolderItems) {
                itemsInDefaultUploads.add(object.getName().toLowerCase());
            }

            for (File file : localFiles) {
                if (itemsInDefaultUploads.contains(file.getName().toLowerCase())) {
                    conflictResolution = ConflictFormImpl.promptConflictResolution();
                    break;
                }
            }
        }

        // cancelled upload if conflictResolution is null
        if (conflictResolution == null)
            return newFileUploaded;

        for (File file : localFiles) {
            TransferTask task = null;
            if (file.isFile()) {
                task = FileUploadTask
                        .builder(file.getAbsolutePath(), AmznCDConstants.STR_CD_DEFAULT_CLOUD_PATH,
                                AuthorizationManager.getInstance().getCloudDriveClient(), file.length())
                        .conflictResolution(conflictResolution).build();
            } else {
                // Example: local folder Photos with a root folder named photos targets "/"; with
                // no such root folder it targets the default path.
                task = FolderUploadTask
                        .builder(file.getAbsolutePath(), foldersInRoot.contains(file.getName().toLowerCase()) ? "/" : AmznCDConstants.STR_CD_DEFAULT_CLOUD_PATH,
                                AuthorizationManager.getInstance().getCloudDriveClient())
                        .conflictResolution(conflictResolution).build();
            }
            fileTransferManager.executeTask(task, FileTransferManager.ExeType.NewRequest);
            newFileUploaded = true;
        }
        return newFileUploaded;
    }

    /**
     * Lists non-pending items under path; type FOLDER gives the filter "status!=PENDING and
     * type=FOLDER". Any exception yields an empty list, which callers read as no clashes.
     */
    private List<ObjectInfo> listByPathSorted(String path, String type) {
        List<ObjectInfo> result = null;
        assert !StringUtils.isBlank(path);

        StringBuilder status = new StringBuilder();
        status.append("status!=PENDING");
        status.append(StringUtils.isBlank(type) ? "" : " and type=" + type);

        try {
            result = AuthorizationManager.getInstance().getCloudDriveClient().listByPath("", path, "keyName", null, 0L,
                    AmznCDConstants.ACD_DOMAINS, false, status.toString(), new SimpleMonitor());
        } catch (Exception e) {
            result = new ArrayList<ObjectInfo>();
        }

        return result;
    }

}
