/*
 * Answers the local service's query requests. process reads the action parameter and hands it to
 * one handler, whose string becomes the whole response body: a login state, a JSON task list, a
 * transfer state or a cached storage record. Creating the single instance starts a timer. While
 * the user is logged in, that timer fetches the customer's storage information again every minute
 * and stores it as JSON in a volatile field and in user preferences, so storage queries read this
 * cache instead of calling the service. The photo-events handler runs one metadata query per event
 * on a thread pool and waits on a latch for all of them before it serializes the collected map.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.localfolder.LocalFolderManagerImpl;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.CustomerInformation;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.AccessDeniedException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryWorker implements ServletWorker {
    private static final Logger logger = LoggerFactory.getLogger(QueryWorker.class);

    /**
     * Gives the task status, remaining time and overall transfer state used by the progress and
     * transfer-status queries.
     */
    final FileTransferManager fileTransferManager;
    /**
     * Runs the storage refresh on its own named thread; each instance creates one, so the
     * singleton keeps exactly one.
     */
    private final Timer customerInfoUpdateTimer = new Timer("CustomerInformationUpdateTimer");
    private final long STORAGE_QUERY_INTERVAL = 1 * 60 * 1000; // check every 60 seconds

    /**
     * Private, so instances come only from getInstance; building the instance already starts
     * background refreshes.
     */
    private QueryWorker() {
        this.fileTransferManager = FileTransferManagerImpl.getInstance();
        // The first refresh runs 10 ms after construction, then with a fixed delay between the end
        // of one run and the start of the next; schedule does not catch up on runs it missed.
        customerInfoUpdateTimer.schedule(new TimedUpdateCustomerInfoTask(), 10, STORAGE_QUERY_INTERVAL);
    }

    private static QueryWorker instance = null;
    /**
     * Creates the instance lazily; synchronized so that two first callers cannot each build one
     * and start two timers.
     */
    public synchronized static QueryWorker getInstance() {
        if (null == instance) {
            instance = new QueryWorker();
        }
        return instance;
    }

    @Override
    public String process(Map<String, String> paras) {
        // Returned for a blank action and for any action that matches none of the branches below.
        ErrorRequest errRequest = ErrorRequest.UN_FORMATTED_REQUEST;

        // check action
        String action = paras.get(AmznCDConstants.STR_CD_LS_ACTION);
        // isBlank covers a missing, empty or whitespace-only action.
        if (StringUtils.isBlank(action)) {
            logger.error("No query action. {}", paras);
            errRequest = ErrorRequest.UN_FORMATTED_REQUEST;
        } else if (action.equals(AmznCDConstants.STR_CD_LS_QUERY_ALIVE)) { // alive
            return doAliveQuery(paras.get(AmznCDConstants.STR_CD_LS_CALLBACK));
        } else if (action.equals(AmznCDConstants.STR_CD_LS_QUERY_LOGINSTATE)) { // loginstate
            return doLoginStateQuery();
        } else if (action.equals(AmznCDConstants.STR_CD_LS_QUERY_ACTION_PROGRESS)) { // progress
            String taskIds = paras.get(AmznCDConstants.STR_CD_LS_TASK_ID);
            return doProgressQuery(taskIds);
        } else if (action.equals(AmznCDConstants.STR_TRANSFERSTATUS)) { // transferstatus
            return doTransferStatusQuery();
        } else if (action.equals(AmznCDConstants.STORAGE_QUERY_ACTION)) { // storage
            return doStorageQuery();
        } else if (action.equals(AmznCDConstants.STR_CD_LS_QUERY_DLDIR)) { // download directory
            return doDlDirQuery();
        } else if (action.equals(AmznCDConstants.IPHOTO_EVENTS_QUERY_ACTION)) { // get iphoto events
            return doiPhotoEventsQuery(paras.get(AmznCDConstants.IPHOTO_EVENTS_QUERY_LIBRARY_PATH));
        }

        logger.warn("Wrong Query Format! {}", paras);

        return errRequest.toString();
    }

    /**
     * Returns a JSON object that maps each event's name to the names of the objects under it. It
     * returns "{}" when logged out, when no path is given, when customer information cannot be
     * fetched, or when the lookup fails. The path arrives URL-encoded, so %20 decodes to a space.
     */
    private String doiPhotoEventsQuery(String encodedLibraryPath) {

        AuthorizationManager authManager = AuthorizationManager.getInstance();
        if (!authManager.getState().equals(AuthorizationManager.State.LOGGED_IN) || null == encodedLibraryPath) {
            return "{}";
        }

        String libraryPath = "";
        try {
            libraryPath = URLDecoder.decode(encodedLibraryPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch cannot run.
            throw new AssertionError("UnsupportedEncodingException");
        }

        final CloudDriveClient client = authManager.getCloudDriveClient();
        // Calls the service synchronously just to obtain the customer id; the cached storage
        // string is not used here.
        final CustomerInformation customerInfo = getCustomerInformation(client);
        if (customerInfo == null) {
            return "{}";
        }
        final String customerId = customerInfo.getCustomerId();

        try {
            // First, get the library objectId by path
            ObjectInfo libraryPathInfo = client.getInfoByPath(customerId, libraryPath,
                AmznCDConstants.ACD_DOMAINS, new SimpleMonitor());

            // Second, get all the events in the library
            String eventsQuery = "select name, objectId from object where parentObjectId='" + libraryPathInfo.getObjectId() + "'";
            // Each result row is a JSON string with name and objectId fields, which the tasks
            // below parse.
            List<String> events = client.selectMetadata(customerId, eventsQuery, new SimpleMonitor());

            // We will forward a JSON object to client pages, it is a mapping of (string, list<string>) pair
            final ObjectMapper jsonMapper = new ObjectMapper();
            // Concurrent because the worker threads write to it at the same time; an event whose
            // name repeats replaces the earlier event's list.
            final ConcurrentMap<String, List<String>> returnedObject = new ConcurrentHashMap<String, List<String>>();
            // Holds one count per event. Each task counts down in finally, so await returns even
            // when a task fails, and the failed event is simply left out of the result. With zero
            // events the latch starts at zero, await returns at once, and the result is "{}".
            final CountDownLatch concurrentSelect = new CountDownLatch(events.size());

            // A cached pool makes a new thread whenever none is idle, so every event is queried in
            // parallel.
            final ExecutorService getPhotosExecutor = Executors.newCachedThreadPool();
            for (final String event: events) {

                Runnable getPhotos = new Runnable() {
                    public void run() {
                        try {
                            Map<String, String> eventObject = jsonMapper.readValue(event, new TypeReference<Map<String, String>>(){});
                            String eventName = eventObject.get("name");
                            final String eventObjectId = eventObject.get("objectId");

                            // Third, for each event get all the photo names in it.
                            String photosQuery = "select name from object where parentObjectId='" + eventObjectId + "'";
                            List<String> photos = client.selectMetadata(customerId, photosQuery, new SimpleMonitor());
                            List<String> photosInEvent = new ArrayList<String>();
                            for (String photo: photos) {
                                Map<String, String> photoObject = jsonMapper.readValue(photo, new TypeReference<Map<String, String>>(){});
                                photosInEvent.add(photoObject.get("name"));
                            }

                            returnedObject.put(eventName, photosInEvent);
                        } catch (CloudDriveException e) {
                            logger.error("CloudDrive Exception", e);
                            if (e instanceof AccessDeniedException) {
                                // Access denied means the session is no longer accepted, so the
                                // authorization manager is told to force a re-login.
                                AuthorizationManager.getInstance().forceReloginInThread();
                            }
                        } catch (InterruptedException e){
                            logger.error("InterruptedException", e);
                            // Restores the interrupt flag that catching the exception cleared.
                            Thread.currentThread().interrupt();

                        } catch (JsonParseException e) {
                            logger.error("JSON parse error:", this, e);
                        } catch (JsonMappingException e) {
                            logger.error("JSON mapping error:", this, e);
                        } catch (IOException e) {
                            logger.error("JSON IO error:", this, e);
                        } finally {
                            concurrentSelect.countDown();
                        }
                    }
                };
                getPhotosExecutor.execute(getPhotos);
            }

            // Blocks the request thread until every task has counted down.
            concurrentSelect.await();
                return jsonMapper.writeValueAsString(returnedObject);

        } catch (MetadataNotFoundException e) {
            // A library path that does not exist is an expected case, logged at debug level, and
            // gives "{}".
            logger.debug("iPhoto library does not exist at path " + libraryPath);
        } catch (CloudDriveException e) {
            logger.error("CloudDrive Exception", e);
            if (e instanceof AccessDeniedException) {
                AuthorizationManager.getInstance().forceReloginInThread();
            }
        } catch (InterruptedException e){
            logger.error("InterruptedException", e);
            Thread.currentThread().interrupt();
        } catch (JsonMappingException e) {
            logger.error("JSON mapping error:", this, e);
        } catch (IOException e) {
            logger.error("JSON IO error:", this, e);
        }

        return "{}";
    }

    /**
     * The last folder chosen for saving downloads, returned as a bare string rather than JSON.
     */
    private String doDlDirQuery() {
        return LocalFolderManagerImpl.getInstance().getLastSaveToFolder();
    }

    /**
     * Maps the transfer manager's state to a lowercase word; the default branch makes any other
     * state read as inactive.
     */
    private String doTransferStatusQuery() {
        String status = "inactive";
        switch (fileTransferManager.getState()) {
            case Paused:
                status = "paused";
                break;
            case InProgress:
                status = "progress";
                break;
            case InActive:
                status = "inactive";
                break;
            case Idle:
                status = "idle";
                break;
            default:
                status = "inactive";
                break;
        }
        return status;
    }

    private String doLoginStateQuery() {
        return AuthorizationManager.getInstance().getState().toString();
    }

    /**
     * Builds a JSON array of statuses for colon-separated task ids and skips ids the transfer
     * manager does not know. Logged out or blank ids give "[]". Each status gets its remaining
     * time filled in before it is added, so the order of the list follows the input ids.
     */
    private String doProgressQuery(String taskIds) {
        String retStr = "[]";
        if (StringUtils.isBlank(taskIds)
                || !AuthorizationManager.getInstance().getState()
                        .equals(AuthorizationManager.State.LOGGED_IN)) {
            return retStr;
        }
        List<String> vecTaskIds = strToIdVec(taskIds);

        List<TaskInfo> statusDatas = new LinkedList<TaskInfo>();
        for (String taskId : vecTaskIds) {
            TaskInfo statusData = fileTransferManager.getStatus(taskId);
            if (null == statusData) {
                continue;
            }
            statusData.setTimeRemaining(fileTransferManager
                    .getTimeRemaining(AmznCDConstants.CtrlTaskId
                            .fromString(taskId)));
            statusDatas.add(statusData);
        }
        return TaskInfo.toJsonString(statusDatas);
    }

    /**
     * Splits on colons, trims each piece and drops blank ones, keeping order and duplicates; for
     * example " a: :b::" gives [a, b].
     */
    private List<String> strToIdVec(String taskIds) {
        List<String> vecIds = new ArrayList<String>();
        if (null == taskIds) {
            return vecIds;
        }
        String[] ids = taskIds.split(":");
        for (int i = 0; i < ids.length; i++) {
            if (!StringUtils.isBlank(ids[i].trim())) {
                vecIds.add(ids[i].trim());
            }
        }
        return vecIds;
    }

    /**
     * Wraps the version in a call to the callback, so callback cb gives cb("<version>");. A
     * callback such as alert(1) fails the pattern and gets "{}".
     */
    private String doAliveQuery(String callback) {
        // only plain identifier callbacks are echoed back into the response
        if (StringUtils.isBlank(callback) || !callback.matches("[\\w.$]+")) {
            return "{}";
        }

        return new StringBuilder().append(callback).append("(\"")
                .append(AmznCDConstants.STR_AWING_VERSION).append("\");")
                .toString();
    }

    /**
     * Returned whenever no storage data is available, and the default when preferences hold
     * nothing.
     */
    final String emptyUserStorage = "{}";
    /**
     * Per-user preferences node for this package, which keeps the last storage JSON across
     * restarts.
     */
    final Preferences prefs = Preferences.userNodeForPackage(QueryWorker.class);
    final String userStorageKey = "userStorage";
    /**
     * Seeded from preferences so that a storage query right after start can be answered before the
     * first refresh. Volatile because the timer thread writes it and request threads read it.
     */
    volatile String cachedUserStorage = prefs.get(userStorageKey, emptyUserStorage);
    /**
     * Returns the cached JSON only when logged in, otherwise "{}". It never calls the service, so
     * the answer can be up to one refresh interval old.
     */
    private String doStorageQuery() {
        AuthorizationManager authM = (AuthorizationManager) SingletonContainer
                .getInstance().get(Singleton.AUTHORIZATIONMANAGER);
        if ((null == authM)
                || (!authM.getState().equals(AuthorizationManager.State.LOGGED_IN))) {
            return emptyUserStorage;
        }

        return cachedUserStorage;
    }

    /**
     * Fetches the storage record from the service. It returns null when there is no client, on a
     * service error or on interruption, and access denied also forces a re-login.
     */
    private CustomerInformation getCustomerInformation(CloudDriveClient client) {
        try {
            if (client == null)
            {
                return null;
            }

            return client.getUserStorage("", new SimpleMonitor());

        } catch (CloudDriveException e) {
            logger.error("CloudDrive Exception", e);
            if (e instanceof AccessDeniedException) {
                AuthorizationManager.getInstance().forceReloginInThread();
            }
        } catch (InterruptedException e) {
            logger.error("InterruptedException", e);
            Thread.currentThread().interrupt();
        }

        return null;
    }

    /**
     * Refreshes the cache synchronously. If the fetch fails, the field resets to "{}" while the
     * preferences entry is left untouched. If serialization fails, the field keeps its old value.
     */
    public void updateStorageCacheSync(CloudDriveClient client) {
        ObjectMapper jsonMapper = new ObjectMapper();

        CustomerInformation cachedCInfo = getCustomerInformation(client);
        if (cachedCInfo == null)
        {
            cachedUserStorage = emptyUserStorage;
            logger.debug("Storage info unavailable");
            return;
        }

        try {
            cachedUserStorage = jsonMapper.writeValueAsString(cachedCInfo);
            logger.debug("the updated user storage: {}", cachedUserStorage);
            prefs.put(userStorageKey, cachedUserStorage);
        } catch (Exception e) {
            logger.error("IOException", e);
        }
    }

    /**
     * Resets the field and deletes the stored copy, so later queries and a restart both answer
     * "{}" until the next refresh.
     */
    public void clearStorageCache()
    {
        cachedUserStorage = emptyUserStorage;
        prefs.remove(userStorageKey);
    }

    /**
     * Timer job that refreshes only when an authorization manager exists, is logged in and has a
     * client; otherwise it waits for the next tick. It is an inner class so that it can update the
     * enclosing instance's cache.
     */
    private class TimedUpdateCustomerInfoTask extends TimerTask{
        @Override
        public void run() {
            logger.debug("Timer checking storage");
            AuthorizationManager authorizationManager = (AuthorizationManager) SingletonContainer.getInstance().get(Singleton.AUTHORIZATIONMANAGER);
            if ((null != authorizationManager) && (authorizationManager.getState().equals(AuthorizationManager.State.LOGGED_IN))) {
                CloudDriveClient cloudDriveClient = authorizationManager.getCloudDriveClient();
                if (cloudDriveClient != null) {
                    updateStorageCacheSync(cloudDriveClient);
                    logger.debug("Timer got new storage info");
                }
            }
        }
    }
}
/**
<b>Query request:</b>
    http://address:10086/query?action=loginstate&d=2311234
<b>Returns:</b>
    the current login state of the authorization manager.

<b>Query request:</b>
    http://address:10086/query?action=progress&taskid=amzn_12332432:amzn_4923482&d=2311234
<b>Returns:</b>
    a JSON list with the status of each known task, "[]" when not logged in or no task id is given.

<b>Query request:</b>
    http://address:10086/query?action=transferstatus&d=2311234
<b>Returns:</b>
    paused/progress/inactive/idle

<b>Query request:</b>
    http://address:10086/query?action=alive&d=2311234&callback=ajaxCallback
<b>Returns:</b>
    ajaxCallback("&lt;version&gt;");

<b>Query request:</b>
    http://address:10086/query?action=dldir&d=11111
<b>Returns:</b>
    &lt;download_path&gt;

<b>Query request:</b>
    http://address:10086/query?action=storage&d=11111
<b>Returns:</b>
    {"customerId":"00000000-0000-0000-0000-000000000000","__type":"CustomerInformation","storageQuotaInfo":{"billsQuotaInBytes":16106127360,"billsUsageInBytes":26405682669,"otherQuotaInBytes":16106127360,"otherUsageInBytes":6644802873,"photosQuotaInBytes":16106127360,"photosUsageInBytes":158994364693,"videosQuotaInBytes":161061273600,"videosUsageInBytes":36247568110,"totalQuotaInBytes":489320755200,"totalNoCountUsageInBytes":228292417645,"totalCountUsageInBytes":228292417645,"totalBillsUsageInBytes":0,"totalNoCountQuotaInBytes":209029525248,"unparsedJson":null},"usageQuotaBytes":209325196288,"maxBytesPerUpload":52428800,"maxBytesPerDownload":2147483648,"maxCountPerBatch":200,"customerType":"PAID"}

<b>Query request:</b>
    http://address:10086/query?action=iphotoevents&d=11111&librarypath=/iPhoto%20Library
<b>Returns:</b>
    {"June 2012": ["IMG_0812.jpg", "IMG_0813.jpg"], "Holiday shoot": ["IMG_1122.jpg", "IMG_0819.jpg"]}
*/
