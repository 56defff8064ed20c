/*
 * Unlike the SDK's HTTP client, no request leaves the machine. Each call reads or writes files
 * under the account folder. Ids are name-based UUIDs of the account and path, and the customer id
 * and monitor-free arguments such as domains are not used.
 */
package com.amazon.clouddrive.device.client.http;

import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.CustomerInformation;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.exception.AccountNotFoundException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the device SDK's cloud client: the cloud is the folder
 * &lt;StandIn.cloudRoot&gt;/&lt;account&gt;/ on this machine, where the account is named by the
 * sign-in token. Files are really copied in and out, listed, renamed and counted; the accepted
 * terms version is kept beside the folder in &lt;account&gt;.tos.
 */
public class CloudDriveHttpClient implements CloudDriveClient {
    private static final Pattern CONDITION =
            Pattern.compile("(\\w+)\\s*(!=|=)\\s*(?:'([^']*)'|\"([^\"]*)\"|(\\S+))");
    private static final Pattern SELECT =
            Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+\\w+(?:\\s+where\\s+(.*))?");
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String account;

    /**
     * The credentials and the token's private key are ignored; only the device token is kept, as
     * the name of the account folder.
     */
    public CloudDriveHttpClient(Credentials credentials, AuthClient.AuthTokenObject token) {
        this.account = token.mDeviceToken;
    }

    private static File cloudRoot() {
        String root = Configuration.getInstance().getString("StandIn.cloudRoot");
        return (root == null || root.trim().isEmpty()) ? new File(System.getProperty("user.home"), "cloud-stand-in")
                : new File(root);
    }

    private File accountFolder() {
        return new File(cloudRoot(), account);
    }

    private File tosFile() {
        return new File(cloudRoot(), account + ".tos");
    }

    private File root() throws AccountNotFoundException {
        File root = accountFolder();
        if (!root.isDirectory()) {
            throw new AccountNotFoundException("No account " + account);
        }
        return root;
    }

    private File resolve(String path) throws CloudDriveException {
        File file = new File(root(), path);
        if (!file.exists()) {
            throw new MetadataNotFoundException("No object at " + path);
        }
        return file;
    }

    private String pathOf(File file) throws CloudDriveException {
        String relative = root().toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + relative;
    }

    /** Ids are derived from the account and the path, so they stay the same for a path. */
    private String idOf(String path) {
        return UUID.nameUUIDFromBytes((account + ":" + path).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private ObjectInfo info(File file) throws CloudDriveException {
        String path = pathOf(file);
        String parentId = path.equals("/") ? null : idOf(pathOf(file.getParentFile()));
        boolean folder = file.isDirectory();
        return new ObjectInfo(idOf(path), parentId, path.equals("/") ? "" : file.getName(), path,
                folder ? 0 : file.length(), folder ? ObjectInfo.Type.FOLDER : ObjectInfo.Type.FILE);
    }

    /** Every object of the account, the root first. */
    private List<ObjectInfo> allObjects() throws CloudDriveException {
        List<ObjectInfo> result = new ArrayList<ObjectInfo>();
        List<File> pending = new ArrayList<File>(Arrays.asList(root()));
        while (!pending.isEmpty()) {
            File file = pending.remove(0);
            result.add(info(file));
            File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                pending.addAll(Arrays.asList(children));
            }
        }
        return result;
    }

    private File find(String objectId) throws CloudDriveException {
        for (ObjectInfo object : allObjects()) {
            if (object.getObjectId().equals(objectId)) {
                return new File(root(), object.getPath());
            }
        }
        throw new MetadataNotFoundException("No object with id " + objectId);
    }

    private static String field(ObjectInfo object, String name) throws CloudDriveException {
        switch (name.toLowerCase()) {
        case "name": return object.getName();
        case "objectid": return object.getObjectId();
        case "parentobjectid": return object.getParentObjectId();
        case "path": return object.getPath();
        case "type": return object.getType().name();
        case "status": return object.getObjectStatus().name();
        default: throw new CloudDriveException("Unknown field " + name);
        }
    }

    /** True when the object meets every and-joined condition of the filter. */
    private static boolean matches(ObjectInfo object, String filter) throws CloudDriveException {
        if (filter == null || filter.trim().isEmpty()) {
            return true;
        }
        for (String condition : filter.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(condition.trim());
            if (!m.matches()) {
                throw new CloudDriveException("Cannot read condition " + condition);
            }
            String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            boolean equal = value.equalsIgnoreCase(String.valueOf(field(object, m.group(1))));
            if (equal == m.group(2).equals("!=")) {
                return false;
            }
        }
        return true;
    }

    private List<ObjectInfo> list(File folder, String filter) throws CloudDriveException {
        List<ObjectInfo> result = new ArrayList<ObjectInfo>();
        File[] children = folder.listFiles();
        if (children == null) {
            throw new CloudDriveException("Not a folder: " + pathOf(folder));
        }
        Arrays.sort(children);
        for (File child : children) {
            ObjectInfo object = info(child);
            if (matches(object, filter)) {
                result.add(object);
            }
        }
        return result;
    }

    private long quota() {
        return Long.parseLong(Configuration.getInstance().getString("StandIn.quotaBytes").trim());
    }

    private long usage() throws CloudDriveException {
        long used = 0;
        for (ObjectInfo object : allObjects()) {
            used += object.getSize();
        }
        return used;
    }

    /**
     * Copies all bytes, moving the monitor as they go, no faster than StandIn.bytesPerSecond when
     * that is above 0, as a network would; stops when the thread is interrupted.
     */
    private static void copy(InputStream in, OutputStream out, OperationMonitor monitor)
            throws IOException, InterruptedException {
        long rate = Long.parseLong(Configuration.getInstance().getString("StandIn.bytesPerSecond").trim());
        long start = System.currentTimeMillis();
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            if (Thread.interrupted()) {
                throw new InterruptedException("Transfer interrupted");
            }
            out.write(buffer, 0, n);
            total += n;
            monitor.setBytesTransferred(total);
            if (rate > 0) {
                Thread.sleep(Math.max(0, start + total * 1000 / rate - System.currentTimeMillis()));
            }
        }
    }

    /**
     * Does nothing here, as this stub has no endpoints to cache.
     */
    @Override
    public void clearCachedEndpoints() {
    }

    @Override
    public void createAccount(String customerId, String tosVersion) throws CloudDriveException {
        if (!accountFolder().mkdirs()) {
            throw new CloudDriveException("Cannot create account " + account);
        }
        acceptTermsOfUse(customerId, tosVersion);
    }

    /**
     * The terms are not fetched. Each comma-separated market:version pair of StandIn.termsOfUse
     * becomes one entry, all sharing one URL built from the marketplace setting.
     */
    @Override
    public List<TermsOfUse> getTermsOfUse(String customerId) {
        Configuration config = Configuration.getInstance();
        String url = "http://" + config.getValue("ADriveService.marketPlaceAsUrl") + "/gp/drive/tou";
        List<TermsOfUse> result = new ArrayList<TermsOfUse>();
        for (String offer : config.getString("StandIn.termsOfUse").split(",")) {
            String[] marketAndVersion = offer.trim().split(":", 2);
            result.add(new TermsOfUse(marketAndVersion[1], url, marketAndVersion[0]));
        }
        return result;
    }

    @Override
    public String getAcceptedTermsOfUse(String customerId, String marketplaceId) throws CloudDriveException {
        root();
        try {
            return tosFile().exists() ? new String(Files.readAllBytes(tosFile().toPath()), StandardCharsets.UTF_8) : "null";
        } catch (IOException e) {
            throw new CloudDriveException("Cannot read the accepted terms", e);
        }
    }

    @Override
    public void acceptTermsOfUse(String customerId, String version) throws CloudDriveException {
        root();
        try {
            Files.write(tosFile().toPath(), version.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CloudDriveException("Cannot store the accepted terms", e);
        }
    }

    @Override
    public ObjectInfo getInfoByPath(String customerId, String path, Set<String> domains, OperationMonitor monitor)
            throws CloudDriveException {
        return info(resolve(path));
    }

    @Override
    public ObjectInfo getInfoById(String customerId, String objectId, Set<String> domains, OperationMonitor monitor)
            throws CloudDriveException {
        return info(find(objectId));
    }

    /**
     * sortBy, nextToken, maxItems, domains and includeHidden are ignored in this stub: all
     * matching children come back in one list, sorted by file name.
     */
    @Override
    public List<ObjectInfo> listByPath(String customerId, String path, String sortBy, String nextToken, Long maxItems,
            Set<String> domains, boolean includeHidden, String filter, OperationMonitor monitor) throws CloudDriveException {
        return list(resolve(path), filter);
    }

    @Override
    public List<ObjectInfo> listById(String customerId, String objectId, String sortBy, String nextToken, Long maxItems,
            Set<String> domains, boolean includeHidden, String filter, OperationMonitor monitor) throws CloudDriveException {
        return list(find(objectId), filter);
    }

    /**
     * Only "select fields from x [where conditions]" is understood, and only the fields known to
     * field(). The account root is left out of the results.
     */
    @Override
    public List<String> selectMetadata(String customerId, String query, OperationMonitor monitor)
            throws CloudDriveException {
        Matcher select = SELECT.matcher(query);
        if (!select.matches()) {
            throw new CloudDriveException("Cannot read query " + query);
        }
        List<String> result = new ArrayList<String>();
        List<ObjectInfo> objects = allObjects();
        for (ObjectInfo object : objects.subList(1, objects.size())) {
            if (!matches(object, select.group(2))) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (String name : select.group(1).split(",")) {
                row.put(name.trim(), field(object, name.trim()));
            }
            try {
                result.add(mapper.writeValueAsString(row));
            } catch (IOException e) {
                throw new CloudDriveException("Cannot write metadata", e);
            }
        }
        return result;
    }

    /**
     * The quota comes from StandIn.quotaBytes, and the customer id returned is the account token.
     */
    @Override
    public CustomerInformation getUserStorage(String customerId, OperationMonitor monitor) throws CloudDriveException {
        root();
        return new CustomerInformation(account, quota());
    }

    /**
     * A missing local file fails with a FileNotFoundException cause, and a file over quota fails
     * with a message starting OVER_QUOTA. With RENAME, a taken a.txt becomes a (2).txt, then a
     * (3).txt, while OVERWRITE or null replaces the target.
     */
    @Override
    public ObjectInfo uploadFileByPath(String customerId, String folderPath, String name, File file,
            ConflictResolution conflictResolution, OperationMonitor monitor) throws CloudDriveException, InterruptedException {
        File folder = new File(root(), folderPath);
        if (!file.isFile()) {
            throw new CloudDriveException("Cannot read " + file, new FileNotFoundException(file.getPath()));
        }
        if (usage() + file.length() > quota()) {
            throw new CloudDriveException("OVER_QUOTA: " + name + " does not fit in the storage left");
        }
        // The bytes go to a file beside the account folder first, and the name is settled when the
        // whole upload is there, one upload at a time, as a server would.
        File partial = new File(cloudRoot(), account + ".upload-" + UUID.randomUUID());
        try {
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(partial)) {
                copy(in, out, monitor);
            }
            synchronized (CloudDriveHttpClient.class) {
                folder.mkdirs();
                File target = new File(folder, name);
                if (target.exists() && conflictResolution == ConflictResolution.NONE) {
                    throw new ObjectAlreadyExistsException(pathOf(target) + " exists");
                }
                if (target.exists() && conflictResolution == ConflictResolution.RENAME) {
                    int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
                    for (int n = 2; target.exists(); n++) {
                        target = new File(folder, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
                    }
                }
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return info(target);
            }
        } catch (IOException e) {
            throw new CloudDriveException("Upload of " + file + " failed", e);
        } finally {
            partial.delete();
        }
    }

    @Override
    public ObjectInfo createFolderByPath(String customerId, String parentPath, String name, OperationMonitor monitor)
            throws CloudDriveException {
        File folder = new File(new File(root(), parentPath), name);
        if (folder.exists()) {
            throw new ObjectAlreadyExistsException(pathOf(folder) + " exists");
        }
        if (!folder.mkdirs()) {
            throw new CloudDriveException("Cannot create " + pathOf(folder));
        }
        return info(folder);
    }

    @Override
    public void downloadFileById(String customerId, String objectId, OutputStream out, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException {
        File file = find(objectId);
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out, monitor);
        } catch (IOException e) {
            throw new CloudDriveException("Download of " + objectId + " failed", e);
        }
    }
}
