/*
 * Downloads one cloud file to a local path. run streams the data into a temporary sibling of
 * localPath, renames it into place, and maps each failure to a status. Interruption and I/O errors
 * go back to PENDING; a missing output file, or too many I/O errors, marks the task errored; cloud
 * errors go to exceptionHandler. generateNewName supplies the " (N)" name used when the target
 * exists and conflict resolution is RENAME.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloadTask extends FileTask implements Download {
    private static Logger logger = LoggerFactory
            .getLogger(FileDownloadTask.class);

    public static abstract class Builder<T extends Builder<T>> extends
            FileTask.Builder<T> {
        public Builder(String localPath, String objectId,
                CloudDriveClient client, long fileSize) {
            super(localPath, objectId, client, fileSize);
        }

        @Override
        public FileDownloadTask build() {
            // Without an explicit id the cloud path becomes the task id. run passes that id to
            // downloadFileById, so FolderDownloadTask sets the object id instead.
            if (taskId == null) {
                taskId(cloudPath);
            }
            return new FileDownloadTask(this);
        }
    }

    private static class Builder2 extends Builder<Builder2> {
        public Builder2(String localPath, String cloudPath,
                CloudDriveClient client, long fileSize) {
            super(localPath, cloudPath, client, fileSize);
        }

        @Override
        protected Builder2 self() {
            return this;
        }
    }

    public static Builder<?> builder(String localPath, String cloudPath,
	    CloudDriveClient client, long fileSize) {
	return new Builder2(localPath, cloudPath, client, fileSize);
    }

    private FileDownloadTask(Builder<?> builder) {
        super(builder, Direction.DOWN);
    }

    @Override
    public void run() {
        // Returns without touching status or files when the current status is in NonRetryStatus.
        if (NonRetryStatus.contains(status)) {
            return;
        }
        throttle();
        resetMonitor();
        setCompletionStatus(Status.RUNNING);
        try {
            logger.debug("Downloading : Cloud: {} --> Local: {} ", cloudPath,
                    localPath);

            File file = new File(localPath);
            file.getParentFile().mkdirs();
            OutputStream data = getOutputStream();
            // Data goes to localPath + ".tmp" so that an interrupted download never leaves a
            // partial file at the final path. The stream is closed on every path, before the
            // temporary file is deleted.
            try {
                client.downloadFileById("", getTaskId(), data, monitor);
            } finally {
                data.close();
            }
            renameDownloadedFile();
            setCompletionStatus(Status.FINISHED);
        } catch (FileNotFoundException e) {
            logger.error("File not found", e);
            markErrored(ErrorType.FILE_NOT_FOUND);
        } catch (InterruptedException e) {
            setCompletionStatus(Status.PENDING);

            File tmpFile = new File(localPath + AmznCDConstants.STR_CD_LS_TMP_DOWNLOAD_NAME);
            if (!tmpFile.delete()) {
                logger.error("Deleting temp file failed.");
            }
            logger.info("Interrupted downloading {}", this, e);
            // Restore the interrupt flag
            Thread.currentThread().interrupt();
        } catch (CloudDriveException e) {
            logger.error("CloudDriveException downloading {}", this, e);
            exceptionHandler(e);
        } catch (IOException e) {
            logger.error("IOException", e);
            setCompletionStatus(Status.PENDING);
            // The counter is incremented before the test, so if retryNum starts at 0 and MAX_RETRY
            // is 3, the fourth IOException marks the task errored while earlier ones leave it
            // PENDING.
            if (++retryNum > MAX_RETRY) {
                markErrored(ErrorType.FILE_CANNOT_BE_WRITTEN);
            }
        }

    }

    private OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(new File(localPath + AmznCDConstants.STR_CD_LS_TMP_DOWNLOAD_NAME));
    }

    private void renameDownloadedFile() throws IOException {
	File file = new File(localPath);
	File tmpFile = new File(localPath + AmznCDConstants.STR_CD_LS_TMP_DOWNLOAD_NAME);
	String newFileName = localPath;
	
	// A new name is chosen only when the target already exists and cRes is RENAME; otherwise the
	// temporary file is renamed onto localPath itself.
	if (file.exists() && cRes == ConflictResolution.RENAME) {
	    newFileName = generateNewName(localPath);
	}

	File newFile = new File(newFileName);
	// On failure the data stays in the temporary file and the task is retried as for any
	// IOException.
	if (!tmpFile.renameTo(newFile)) {
	    throw new IOException("Renaming temp file failed.");
	}
    }

    /**
     * Builds "base (N)extension" in the same folder, where N is one more than the largest number
     * used by a matching sibling and at least 2. Example: for dir/report.txt with siblings "report
     * (2).txt" and "report (5).txt", N goes from 2 to 3 to 6, giving dir/report (6).txt; with no
     * siblings the result is dir/report (2).txt.
     */
    public String generateNewName(String localPath) {
	File file = new File(localPath);
	String fileName = file.getName();

	String extension = getExtension(fileName);
	if (extension == null) {
	    extension = "";
	} else {
	    extension = "." + extension;
	}

	String base = fileName.substring(0, (fileName.length() - extension.length()));
	// A name like ".bashrc" leaves an empty base, so the whole name is kept as the base and no
	// extension is split off, giving ".bashrc (2)".
	if (base.isEmpty()) {
	    base = fileName;
	    extension = "";
	}

	File parent = file.getParentFile();

	/* Find siblings named "base (N)extension" to pick the next free N.
	 */ 
	final String fileExt = ")" + extension;
	// Computed after the reset above, so this always equals base + " (".
	final String fileBaseName = fileName.substring(0, fileName.length() - extension.length()) + " (";
	File[] matchedChildren = parent.listFiles(new FilenameFilter() {
	    @Override
	    public boolean accept(File dir, String name) {
		if (name.endsWith(fileExt) && name.startsWith(fileBaseName)) {
		    return true;
		}
		return false;
	    }
	});


	long nextValue = 2;

	for (File child : matchedChildren) {
	    int nameLength = child.getName().length();
	    String variation = child.getName().substring(fileBaseName.length(), nameLength - fileExt.length());
	    try {
		long varValue = Long.valueOf(variation);
		if (varValue >= nextValue) {
		    nextValue = varValue + 1;
		}
	    } catch (NumberFormatException e) {
		// Siblings whose middle part is not a number are logged and skipped. For example, "report
		// (2) (3).txt" gives "2) (3".
		logger.error("Error parsing filename", e);
		// nextValue remains unchanged
	    }
	}

	StringBuilder sb = new StringBuilder();
	sb.append(file.getParent());
	sb.append(File.separator);
	sb.append(base);
	sb.append(" (");
	sb.append(nextValue);
	sb.append(")");
	sb.append(extension);

	return sb.toString();        
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz", "name." gives "" (so the caller
     * uses a bare "." extension), and a name with no dot gives null.
     */
    private String getExtension(String fileName) {
	int lastDot = fileName.lastIndexOf('.');
	if (lastDot == (fileName.length() -1)) {
	    return "";
	} else if ((lastDot == -1)
		|| (lastDot >= fileName.length() - 1)) {
	    return null;
	} else {
	    return fileName.substring(lastDot + 1);
	}
    }

    @Override
    public boolean equals(Object obj) {
        // Adds a type check to the inherited comparison, so a download never equals an upload with
        // the same fields.
        return super.equals(obj) && (obj instanceof FileDownloadTask);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();

        out.append("FileDownloadTask");
        out.append(super.toString());
        return out.toString();
    }
}
