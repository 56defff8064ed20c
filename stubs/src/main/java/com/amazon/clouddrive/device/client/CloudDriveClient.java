package com.amazon.clouddrive.device.client;

import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device SDK: the calls a device makes on the cloud. Paths start with "/" at the
 * account's root; filters and queries take and-joined field=value and field!=value conditions.
 */
public interface CloudDriveClient {
    void clearCachedEndpoints();

    void createAccount(String customerId, String tosVersion) throws CloudDriveException, InterruptedException;

    List<TermsOfUse> getTermsOfUse(String customerId) throws CloudDriveException, InterruptedException;

    /** The accepted version, or the string "null". */
    String getAcceptedTermsOfUse(String customerId, String marketplaceId) throws CloudDriveException, InterruptedException;

    void acceptTermsOfUse(String customerId, String version) throws CloudDriveException, InterruptedException;

    ObjectInfo getInfoByPath(String customerId, String path, Set<String> domains, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    ObjectInfo getInfoById(String customerId, String objectId, Set<String> domains, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    List<ObjectInfo> listByPath(String customerId, String path, String sortBy, String nextToken, Long maxItems,
            Set<String> domains, boolean includeHidden, String filter, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    List<ObjectInfo> listById(String customerId, String objectId, String sortBy, String nextToken, Long maxItems,
            Set<String> domains, boolean includeHidden, String filter, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /** One JSON object per matching object, holding the selected fields. */
    List<String> selectMetadata(String customerId, String query, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    CustomerInformation getUserStorage(String customerId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    ObjectInfo uploadFileByPath(String customerId, String folderPath, String name, File file,
            ConflictResolution conflictResolution, OperationMonitor monitor) throws CloudDriveException, InterruptedException;

    ObjectInfo createFolderByPath(String customerId, String parentPath, String name, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    void downloadFileById(String customerId, String objectId, OutputStream out, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;
}
