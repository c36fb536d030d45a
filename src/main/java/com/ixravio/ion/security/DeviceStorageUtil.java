/*
 * Keeps a process-wide map of string keys to JSON-encoded values in memory, mirrors it to a local
 * file, and keeps a per-region copy on a remote service at /devices/<device
 * id>/items/DEVICE_STORAGE. On Android versions after Q, discovery starts a background thread that
 * sends one GET per configured region. The callbacks fill a shared DiscoveryCountDownLatch, and
 * shouldUpdate then merges certificates, provisioned tenants and the SSO flag into local storage.
 * Writes go through setKeyValue, which updates the map and the file and then either PUTs a
 * region-filtered copy built by convertToRegional or leaves writeToServicePending set for a later
 * synchronizeCache. retrieveRegionalDeviceStorageFromService reads one region back and merges it,
 * falling back to the file on error. Static flags coordinate these paths across threads and calls.
 */
package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.RegionUtil.EnvRegionItem;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.SDCardUtil;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Most state is static, so every instance, including the one from getInstance, works on the same
 * map and flags.
 */
@Instrumented
public class DeviceStorageUtil {

    private static final String TAG = DeviceStorageUtil.class.getSimpleName();

    /**
     * Created lazily by getInstance with no locking; shouldUpdate reaches the map through it.
     */
    public static DeviceStorageUtil instance = null;
    /**
     * Null until it is read from the file or created by the first setKeyValue or retrieve. Each
     * value is a JSON string, so a Boolean true is stored as the text true.
     */
    public static DeviceStorageMap deviceStorageMap = null;

    /**
     * Read once when the class loads; isBeforeR and isDiscoveryInitializationInProgress compare it
     * with Q (API 29).
     */
    private static int SDK_INT = Build.VERSION.SDK_INT;
    /**
     * Starts true. Cleared by the first initialization callback, by an unforced run that finds no
     * local map, and on interruption. The async rebuild resets it to whether a local map is
     * loaded.
     */
    private static boolean initializationNeeded = true;
    /**
     * Makes rebuildDeviceMapThroughDiscoveryAsync answer alreadyInProgress instead of starting a
     * second run. It is set only when at least one region is configured.
     */
    private static boolean discoveryInProgress = false;
    /**
     * Set by retrieveRegionalDeviceStorageFromService and cleared in onRequestFinished of both the
     * retrieve and the discovery callbacks.
     */
    private static boolean retrievalInProgress = false;
    /**
     * True after any setKeyValue and while remote sync is deferred. Cleared only when a PUT
     * returns a response or no content, so a failed or skipped PUT is retried by the next
     * synchronizeCache.
     */
    private static boolean writeToServicePending = false;

    /**
     * Together with ITEMS_PATH and DEVICE_MAP_KEY this forms the path /devices/<device
     * id>/items/DEVICE_STORAGE used by GET and PUT alike.
     */
    private static final String DEVICE_STORAGE_PATH = "/devices";
    private static final String ITEMS_PATH = "items";

    private static final String DEVICE_MAP_KEY = "DEVICE_STORAGE";

    public final static String ENVIRONMENT_EXTRA = "ENVIRONMENT_EXTRA";
    public final static String REGION_EXTRA = "REGION_EXTRA";

    private static String androidId;


    /**
     * alreadyInProgress is called instead of onComplete when a matching run is already active, so
     * a listener gets one of the two for a started call.
     */
    public interface DeviceStorageListener {
        void alreadyInProgress();

        void onComplete(boolean success);
    }


    /**
     * Counted down once per region from the discovery callbacks. It collects each region's outcome
     * through synchronized adders. The getters return the live maps, so they are read after await
     * returns.
     */
    public static class DiscoveryCountDownLatch extends CountDownLatch {

        /**
         * Keyed by region; a region is absent when its callback supplied a null list.
         */
        private final HashMap<EnvRegionItem, List<ProvisionedTenant>> discoveredProvisions = new HashMap<>();
        private final HashMap<EnvRegionItem, Boolean> discoveredRegions = new HashMap<>();
        /**
         * Keyed by the PROD_/NON_PROD_ plus region id string that shouldUpdate rebuilds to look
         * values up.
         */
        private final HashMap<String, String> serialNumbers = new HashMap<>();
        private boolean isSSOPossible = false;

        /**
         * Constructs a {@code CountDownLatch} initialized with the given count.
         *
         * @param count number of regions to complete discovery for
         */
        public DiscoveryCountDownLatch(int count) {
            super(count);
        }

        public HashMap<EnvRegionItem, List<ProvisionedTenant>> getDiscoveredProvisions() {
            return discoveredProvisions;
        }

        public HashMap<EnvRegionItem, Boolean> getDiscoveredRegionResults() {
            return discoveredRegions;
        }

        public HashMap<String, String> getDiscoveredCertificates() {
            return serialNumbers;
        }

        public boolean isSSOPossible() {
            return isSSOPossible;
        }

        /**
         * TRUE marks a region whose data shouldUpdate may merge; FALSE or absence means it is
         * skipped.
         */
        public synchronized void addDiscoveredRegionResult(EnvRegionItem regionItem, Boolean success) {
            discoveredRegions.put(regionItem, success);
        }

        public synchronized void addDiscoveredProvisionsByRegion(EnvRegionItem regionItem,
                                                                 List<ProvisionedTenant> currentProvisions) {
            // the discovered provisions map is shared across the request callbacks
            if (currentProvisions != null) {
                // Only the tenants that ProvisionedTenantStore.filterByRegion keeps for this
                // region are stored, replacing any earlier list for it.
                List<ProvisionedTenant> filterProvisions = ProvisionedTenantStore.filterByRegion(regionItem, currentProvisions);
                discoveredProvisions.put(regionItem, filterProvisions);
            }
        }

        public synchronized void addDiscoveredCertificate(EnvRegionItem item, String certificate) {
            // For environment true and region id eu this gives PROD_eu; the same format must be
            // used in shouldUpdate or the lookup returns null.
            String key = (item.environment ? "PROD_" : "NON_PROD_") + item.regionId;
            serialNumbers.put(key, certificate);
        }

        public synchronized void addIsSSOPossible(boolean isSSOPossible) {
            // only need to detect one possible situation across regions
            this.isSSOPossible = this.isSSOPossible || isSSOPossible;
        }
    }

    /**
     * Sends one discovery GET for a region and records its outcome in doneSignal. handleErrors is
     * true, so errors go to onErrorResponse followed by onRequestFinished.
     */
    private void checkForDeviceStorageProvisionsAndSSOPossible(final DiscoveryCountDownLatch doneSignal,
                                                               final EnvRegionItem regionItem) {
        String targetRegionUrl = IonSecurityRequestHelper.getRegionUrl(regionItem.environment, regionItem.regionId);
        Uri.Builder regionBuilder = Uri.parse(targetRegionUrl).buildUpon();
        // encodedPath replaces any path on the region URL, so only its scheme, host and port are
        // kept.
        Uri deviceInquiryUri = regionBuilder.
                encodedPath(DEVICE_STORAGE_PATH).appendPath(getDeviceId())
                .appendPath(ITEMS_PATH).appendPath(DEVICE_MAP_KEY).build();

        Request discoveryRequest = new DeviceStorageUtil.RetrieveMapJsonRequest("Device KeyValue Inquiry",
                Request.Method.GET, deviceInquiryUri.toString(), new CernResponseListenerImpl<CernResponse<DeviceStorageMap>>() {
            @Override
            public void onResponse(CernResponse<DeviceStorageMap> response) {
                Logger.d(TAG, "Provisioned Discovery Inquiry succeeded");
                DeviceStorageMap deviceMap = response.data;
                // The region counts as discovered before the body is inspected, so a null map
                // still marks it TRUE.
                doneSignal.addDiscoveredRegionResult(regionItem, Boolean.TRUE);
                List<ProvisionedTenant> discoveredProvisions =
                        ProvisionedTenantStore.readStoreContentsFromDeviceStorage(deviceMap);
                doneSignal.addDiscoveredProvisionsByRegion(regionItem, discoveredProvisions);
                doneSignal.addDiscoveredCertificate(regionItem, CertUtil.readEncodedCertificateFromDeviceMap(regionItem.environment, regionItem.regionId, deviceMap));
                // The flag is a JSON boolean string. A parse failure or a null blob leaves it
                // false, and false cannot clear a true already recorded on the latch.
                if (deviceMap != null && deviceMap.containsKey("IS_POSSIBLE_KEY")) {
                    Type type = new TypeToken<Boolean>() {
                    }.getType();
                    boolean isSSOPossibleResponse = false;
                    try {
                        String isSSOPossibleBlob = deviceMap.get("IS_POSSIBLE_KEY");
                        if (isSSOPossibleBlob != null) {
                            Gson gson = new Gson();
                            isSSOPossibleResponse = GsonInstrumentation.fromJson(gson, isSSOPossibleBlob, type);
                        }
                    } catch (JsonSyntaxException e) {
                        Logger.d(TAG, "Device Map discovery json error for key IS_POSSIBLE_KEY" + e.getMessage());
                    }
                    doneSignal.addIsSSOPossible(isSSOPossibleResponse);
                }
            }

            @Override
            public void onRequestFinished() {
                // The latch is counted down only here. A region whose request never reaches this
                // callback keeps the count above zero until the 10 second await times out.
                retrievalInProgress = false;
                doneSignal.countDown();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "Provisioned Discovery Inquiry failed", error);
                // FALSE makes shouldUpdate skip this region, so local data for it is left
                // untouched.
                doneSignal.addDiscoveredRegionResult(regionItem, Boolean.FALSE);
            }

            @Override
            public void onNoContent(CernResponse<DeviceStorageMap> response) {
                Logger.i(TAG, "Provisioned Discovery Inquiry succeeded, but has no content");
                // No provisions or certificate are recorded, so shouldUpdate compares the local
                // data for this region with null values.
                doneSignal.addDiscoveredRegionResult(regionItem, Boolean.TRUE);
            }
        }, null, DeviceStorageMap.class, IonApplication.getInstance(), true);

        // With caching off, Volley sends every inquiry to the network instead of answering from
        // its response cache.
        discoveryRequest.setShouldCache(false);
        IonApplication.getInstance().getQueue().add(discoveryRequest);
    }

    /**
     * Builds the body that is PUT for one region: that region's tenants, its certificate serial
     * numbers, and the IS_POSSIBLE_KEY value copied unchanged. Other keys in deviceStorageMap stay
     * local. It relies on deviceStorageMap being non-null.
     */
    private DeviceStorageMap convertToRegional(boolean isProd, String regionId) {
        DeviceStorageMap regionalDeviceMap = new DeviceStorageMap();
        setKeyValueIntoDeviceMap("PROVISIONED_TENANT_STORE_KEY",
                ProvisionedTenantStore.getAllFromRegion(isProd, regionId), regionalDeviceMap);
        setKeyValueIntoDeviceMap("CERT_SERIAL_NUMBERS_KEY",
                CertUtil.getSerialNumbersForRegion(isProd, regionId), regionalDeviceMap);
        if (deviceStorageMap.containsKey("IS_POSSIBLE_KEY")) {
            regionalDeviceMap.put("IS_POSSIBLE_KEY", deviceStorageMap.get("IS_POSSIBLE_KEY"));
        }
        return regionalDeviceMap;
    }

    /**
     * The ANDROID_ID is read once and cached in androidId. It becomes the device segment of every
     * request URL.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        Logger.d(TAG, "getDeviceId");
        if (androidId == null) {
            androidId = Settings.Secure.getString(IonApplication.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static DeviceStorageUtil getInstance() {
        if (instance == null) {
            instance = new DeviceStorageUtil();
        }
        return instance;
    }

    /**
     * True for API 29 and below, where the shared-file migration runs and discovery is skipped.
     */
    public static boolean isBeforeR() {
        return SDK_INT <= Build.VERSION_CODES.Q;
    }

    public static boolean isDeviceStorageMapInitialized() {
        return (deviceStorageMap != null);
    }

    /**
     * An empty result makes rebuildDeviceMapThroughDiscovery return without calling its listener
     * or touching discoveryInProgress.
     */
    private static EnvRegionItem[] loadConfiguredRegions() {
        List<EnvRegionItem> regionList = RegionUtil.loadSupportedRegions();
        EnvRegionItem[] configuredRegions = new EnvRegionItem[regionList.size()];
        configuredRegions = regionList.toArray(configuredRegions);
        return configuredRegions;
    }

    /**
     * Parses IS_POSSIBLE_KEY from both the current map and the retrieved one and marks SSO
     * possible if either is true. It never clears the application flag. It relies on
     * deviceStorageMap being non-null, which updateCachesForRegionalRetrieve ensures.
     */
    private static void mergeSSOPossibleFromRetrieve(DeviceStorageMap storageMap) {
        boolean isSSOPossibleResult = false;
        if (deviceStorageMap.containsKey("IS_POSSIBLE_KEY")) {
            Type type = new TypeToken<Boolean>() {
            }.getType();

            try {
                String isSSOPossibleBlob = deviceStorageMap.get("IS_POSSIBLE_KEY");
                if (isSSOPossibleBlob != null) {
                    Gson gson = new Gson();
                    isSSOPossibleResult = GsonInstrumentation.fromJson(gson, isSSOPossibleBlob, type);
                }
            } catch (JsonSyntaxException e) {
                Logger.d(TAG, "Device Map discovery json error for key IS_POSSIBLE_KEY" + e.getMessage());
            }
        }

        boolean isSSOPossibleFlag = false;
        if (storageMap.containsKey("IS_POSSIBLE_KEY")) {
            Type type = new TypeToken<Boolean>() {
            }.getType();

            try {
                String isSSOPossibleBlob = storageMap.get("IS_POSSIBLE_KEY");
                if (isSSOPossibleBlob != null) {
                    Gson gson = new Gson();
                    isSSOPossibleFlag = GsonInstrumentation.fromJson(gson, isSSOPossibleBlob, type);
                }
            } catch (JsonSyntaxException e) {
                Logger.d(TAG, "Device Map discovery json error for key IS_POSSIBLE_KEY" + e.getMessage());
            }
        }

        // A local true with a retrieved false still sets the flag, and so does the reverse.
        if (isSSOPossibleResult || isSSOPossibleFlag) {
            IonAuthnApplication.setSSOPossible();
        }
    }

    /**
     * On API 29 and below, the mere existence of a .sso_possible file in the SD card directory
     * marks SSO possible; its contents are not read.
     */
    private static void stageIsSSOPossibleMigration() {
        if (DeviceStorageUtil.isBeforeR()) {
            File sdCardDir = SDCardUtil.getIxravioDirectory();
            File isSSOPossible = new File(sdCardDir.getAbsolutePath(), "/.sso_possible");
            Logger.d(TAG, "Looking for SSOPossible file");
            if (isSSOPossible.exists()) {
                IonAuthnApplication.setSSOPossible();
            }
        }
    }

    /**
     * The retrieved map (an empty one when nothing was retrieved) is merged into deviceStorageMap,
     * which keeps its local entries. The file is written last, after tenants, certificates and the
     * SSO flag have been merged.
     */
    private static void updateCachesForRegionalRetrieve(DeviceStorageMap regionStorageMap, boolean isProd, String regionId) {
        // Created here so mergeSSOPossibleFromRetrieve and the file write below never see a null
        // map.
        if (deviceStorageMap == null) {
            deviceStorageMap = new DeviceStorageMap();
        }
        List<ProvisionedTenant> discoveredProvisions =
                ProvisionedTenantStore.readStoreContentsFromDeviceStorage(regionStorageMap);
        ProvisionedTenantStore.mergeFromRetrieve(discoveredProvisions);
        String discoveredCertificates = CertUtil.readEncodedCertificateFromDeviceMap(isProd, regionId, regionStorageMap);
        CertUtil.mergeFromRetrieve(discoveredCertificates, isProd, regionId);
        // An empty map stands in for a null retrieval so containsKey can be called on it.
        DeviceStorageUtil.mergeSSOPossibleFromRetrieve(regionStorageMap == null ? new DeviceStorageMap() : regionStorageMap);
        DeviceStorageFileUtil.writeDeviceStorageFile(deviceStorageMap);
    }

    /**
     * Fetches one region's stored map and merges it into local caches. A call made while an
     * earlier one is running gets alreadyInProgress and sends nothing.
     */
    public static void retrieveRegionalDeviceStorageFromService(final DeviceStorageListener listener,
                                                                final boolean isProd, final String regionId) {
        if (retrievalInProgress) {
            if (listener != null) {
                listener.alreadyInProgress();
            }
            return;
        }
        retrievalInProgress = true;
        String targetRegionUrl = IonSecurityRequestHelper.getRegionUrl(isProd, regionId);
        Uri.Builder regionBuilder = Uri.parse(targetRegionUrl).buildUpon();
        Uri deviceInquiryUri = regionBuilder.
                encodedPath(DEVICE_STORAGE_PATH).appendPath(getDeviceId())
                .appendPath(ITEMS_PATH).appendPath(DEVICE_MAP_KEY).build();

        Request<CernResponse<DeviceStorageMap>> retrieveRequest =
                new DeviceStorageUtil.RetrieveMapJsonRequest("Device KeyValue Inquiry", Request.Method.GET,
                        deviceInquiryUri.toString(), new CernResponseListenerImpl<CernResponse<DeviceStorageMap>>() {
                    @Override
                    public void onResponse(CernResponse<DeviceStorageMap> response) {
                        Logger.d(TAG, "Device KeyValue Inquiry succeeded");
                        DeviceStorageMap regionStorageMap = response.data;
                        // The merge and the file write happen before the listener hears success.
                        DeviceStorageUtil.updateCachesForRegionalRetrieve(regionStorageMap, isProd, regionId);

                        if (listener != null) {
                            listener.onComplete(true);
                        }
                    }

                    @Override
                    public void onRequestFinished() {
                        retrievalInProgress = false;
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "Device KeyValue Inquiry failed", error);
                        // fall back to the local file if there was a failure
                        deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
                        if (deviceStorageMap == null) {
                            deviceStorageMap = new DeviceStorageMap();
                        }
                        if (listener != null) {
                            listener.onComplete(false);
                        }
                    }

                    @Override
                    public void onNoContent(CernResponse<DeviceStorageMap> response) {
                        Logger.i(TAG, "Device KeyValue Inquiry succeeded, but has no content");
                        // No content is treated as success with an empty map, so the merge finds
                        // nothing new and the file is rewritten.
                        DeviceStorageUtil.updateCachesForRegionalRetrieve(new DeviceStorageMap(), isProd, regionId);

                        if (listener != null) {
                            listener.onComplete(true);
                        }
                    }
                }, null, DeviceStorageMap.class, IonApplication.getInstance(), true);

        retrieveRequest.setShouldCache(false);
        IonApplication.getInstance().getQueue().add(retrieveRequest);
    }

    /**
     * Always writes the file first. It then either defers the remote write or PUTs a regional
     * copy. The region comes from the provisioning workflow's credential during onboarding or
     * background sync, and otherwise from the session tenant.
     */
    private void writeDeviceStorageMapForRegion(final DeviceStorageListener listener, final boolean isOnboardingOrBackgroundSync, boolean remoteSyncEnabled) {
        DeviceStorageFileUtil.writeDeviceStorageFile(deviceStorageMap);

        if (!remoteSyncEnabled) {
            // Deferred: synchronizeCache sends the data later, yet the listener already hears
            // success.
            writeToServicePending = true;
            if (listener != null) {
                listener.onComplete(true);
            }
            return;
        }

        String regionId = null;
        boolean isProd = true;
        if (isOnboardingOrBackgroundSync) {
            TenantCredential tenantCredential = IonAuthnSessionUtils.getProvisioningWorkflow().tenantCredential;
            if (tenantCredential != null) {
                regionId = tenantCredential.regionId;
                isProd = tenantCredential.prod;
            }
        } else {
            ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getTenant();
            if (provisionedTenant != null) {
                regionId = provisionedTenant.regionId;
                isProd = provisionedTenant.prod;
            }
        }
        // With no region known, nothing is sent and writeToServicePending keeps its value, so the
        // next synchronizeCache tries again.
        if (regionId == null) {
            if (listener != null) {
                listener.onComplete(false);
            }
            return;
        }

        DeviceStorageMap regionalStorageMap = convertToRegional(isProd, regionId);

        // Outside onboarding or background sync, the PUT is sent only when logged in. Otherwise
        // the listener hears success while writeToServicePending keeps its value.
        if (isOnboardingOrBackgroundSync || IonAuthnApplication.isLoggedInState()) {
            String targetRegionUrl = IonSecurityRequestHelper.getRegionUrl(isProd, regionId);
            Uri.Builder regionBuilder = Uri.parse(targetRegionUrl).buildUpon();
            Uri deviceInquiryUri = regionBuilder.
                    encodedPath(DEVICE_STORAGE_PATH).appendPath(getDeviceId())
                    .appendPath(ITEMS_PATH).appendPath(DEVICE_MAP_KEY).build();

            // The body is the Gson JSON of the regional map, encoded as UTF-8.
            IonJsonRequest putRequest = new IonJsonRequest<JsonObject>("Device KeyValue Put", Request.Method.PUT,
                    deviceInquiryUri.toString(), new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                @Override
                public void onResponse(CernResponse<JsonObject> cernResponse) {
                    Logger.d(TAG, "onResponse() of set device storage");
                    DeviceStorageUtil.writeToServicePending = false;
                    if (listener != null) {
                        listener.onComplete(true);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // writeToServicePending keeps its value, so the change is resent by the next
                    // synchronizeCache.
                    Logger.w(TAG, "onErrorResponse() of set device storage");
                    if (listener != null) {
                        listener.onComplete(false);
                    }
                }

                @Override
                public void onNoContent(CernResponse<JsonObject> response) {
                    Logger.d(TAG, "onResponse() of set device storage");
                    DeviceStorageUtil.writeToServicePending = false;
                    if (listener != null) {
                        listener.onComplete(true);
                    }
                }
            }, GsonInstrumentation.toJson(new Gson(), regionalStorageMap).getBytes(Charsets.UTF_8), JsonObject.class, IonApplication.getInstance());

            putRequest.getHeaders().put("Accept", "application/json");
            IonApplication.getInstance().getQueue().add(putRequest);
        } else if (listener != null) {
            listener.onComplete(true);
        }
    }

    /**
     * Get a value from the current deviceStorageMap instance by key.
     * If the key is not present, will return null.
     */
    public Object getKeyValue(String key, Type typeToken) {
        // Returns null when the map is null, the key is absent, or the JSON does not match
        // typeToken; callers cast the result.
        return getKeyValueFromDeviceMap(key, typeToken, deviceStorageMap);
    }

    /**
     * Get a value from the passed in deviceStorageMap instance.
     * If the key is not present, will return null.
     */
    public Object getKeyValueFromDeviceMap(String key, Type typeToken, DeviceStorageMap sourceMap) {
        Object result = null;
        if (sourceMap != null) {
            try {
                String currentValueBlob = sourceMap.get(key);
                if (currentValueBlob != null) {
                    Gson gson = new Gson();
                    // A stored value true read with a Boolean type gives Boolean.TRUE.
                    result = GsonInstrumentation.fromJson(gson, currentValueBlob, typeToken);
                }
            } catch (JsonSyntaxException e) {
                Logger.d(TAG, "Device Storage json error for key " + key + e.getMessage());
            }
        }
        return result;
    }

    public void initializeDeviceStorageMapFromLocal() {
        // If the read gives null, isDeviceStorageMapInitialized reports false and the first
        // setKeyValue starts an empty map.
        deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
    }

    /**
     * Loads the file, then runs a forced discovery in the background. The activity is held weakly,
     * so the callback can find it already gone.
     */
    public void initializeDeviceStorageMapFromLocalAndDiscover(final IonActivity activity) {
        Logger.d(TAG, "Initialize device storage");
        final WeakReference<IonActivity> weakActivity = new WeakReference<>(activity);
        deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
        rebuildDeviceMapThroughDiscoveryAsync(new DeviceStorageListener() {
            @Override
            public void onComplete(boolean success) {
                Logger.d(TAG, "Initialization of device storage completed.");
                // The first completion always proceeds, even when nothing changed; after that,
                // only a run that changed local data proceeds.
                if (success || initializationNeeded) {
                    initializationNeeded = false;
                    boolean isLoggedIn = IonAuthnApplication.isLoggedInState();
                    // Restarts when the app is not logged in, or when the session tenant is not
                    // among the stored provisions.
                    if (!isLoggedIn || !DeviceStorageUtil.this.isLoggedInTenantAvailable()) {
                        // logged in state doesn't match the device storage - restart the launched activity
                        Logger.d(TAG, "Logged in state differences found for deviceStorage map, or first initialization.  Logged In = " +
                                isLoggedIn);
                        IonAuthnHelper.restartLaunchedActivity(IonAuthnApplication.getInstance().getApplicationContext(),
                                weakActivity.get());
                    }
                }
            }

            @Override
            public void alreadyInProgress() {
                Logger.i(TAG, "initializeDeviceStorageMapFromLocalAndDiscover was called but it was already in progress");
            }
        }, Boolean.TRUE);
    }

    public boolean isDiscoveryInitializationInProgress() {
        // Always false on API 29 and below, where discovery is not run.
        if (SDK_INT <= Build.VERSION_CODES.Q) return false;
        return initializationNeeded;
    }

    /**
     * Looks up the session tenant by tenant id, idsp and user global id, with a null id when the
     * tenant has no user. It returns false when there is no session tenant.
     */
    public boolean isLoggedInTenantAvailable() {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        ProvisionedTenant provisionedFromDevice = null;
        if (tenant != null) {
            String globalId = null;
            if (tenant.user != null) {
                globalId = tenant.user.globalId;
            }
            provisionedFromDevice = ProvisionedTenantStore.findTenant(tenant.tenantId, tenant.idsp,
                    globalId);
        }
        return (provisionedFromDevice != null);
    }

    public void migrateDeviceStorageFromSharedFiles() {
        if (DeviceStorageUtil.isBeforeR()) {
            CertUtil.stageCertificateMigration();
            ProvisionedTenantStore.stageProvisionMigration();
            stageIsSSOPossibleMigration();
        }
    }

    /**
     * Blocks for up to 10 seconds while the regions answer, which is why the async wrapper runs it
     * on its own thread. forceRun is unboxed, so it must not be null.
     */
    public void rebuildDeviceMapThroughDiscovery(final DeviceStorageListener listener, Boolean forceRun) {
        boolean localDataFound = (deviceStorageMap != null);
        // Returns without calling the listener.
        if (!localDataFound && !forceRun) {
            // no local map and this run was not forced
            discoveryInProgress = false;
            initializationNeeded = false;
            return;
        }

        final EnvRegionItem[] configuredRegions = loadConfiguredRegions();
        if (configuredRegions.length > 0) {
            discoveryInProgress = true;
            final DiscoveryCountDownLatch doneSignal = new DiscoveryCountDownLatch(configuredRegions.length);

            // This thread only queues the requests; their callbacks later count down doneSignal.
            Thread discoveryThread = new Thread() {
                @Override
                public void run() {
                    for (EnvRegionItem item : configuredRegions) {
                        checkForDeviceStorageProvisionsAndSSOPossible(doneSignal, item);
                    }
                }
            };

            discoveryThread.start();

            try {
                // The timeout result is ignored, so after 10 seconds only the regions that have
                // reported by then are merged.
                doneSignal.await(10, TimeUnit.SECONDS);
                boolean localDataUpdated = shouldUpdate(doneSignal);
                discoveryInProgress = false;
                if (listener != null) {
                    listener.onComplete(localDataUpdated);
                }
            } catch (InterruptedException e) {
                Logger.e(TAG, "Provisioned Device Inquiry failed");
                discoveryInProgress = false;
                // give up waiting for device storage discovery
                initializationNeeded = false;
                if (listener != null) {
                    listener.onComplete(false);
                }
            }
        }
    }

    public void rebuildDeviceMapThroughDiscoveryAsync(final DeviceStorageListener listener, Boolean forceRun) {
        // On API 29 and below, nothing is discovered and the listener hears success at once on the
        // caller's thread.
        if (DeviceStorageUtil.isBeforeR()) {
            if (listener != null) {
                listener.onComplete(true);
            }
        } else {
            if (discoveryInProgress) {
                if (listener != null) {
                    listener.alreadyInProgress();
                }
            } else {
                // initialization is needed while no local map has been loaded
                initializationNeeded = (deviceStorageMap == null);
                Thread discoveryThread = new Thread() {
                    @Override
                    public void run() {
                        rebuildDeviceMapThroughDiscovery(listener, forceRun);
                    }
                };

                discoveryThread.start();
            }
        }
    }

    public void setDiscoveryInitializationProgress(boolean value) {
        initializationNeeded = value;
    }

    public void setKeyValue(String key, Object value) {
        setKeyValue(key, value, false);
    }

    /**
     * Set a value on the passed in deviceStorageMap instance by key.
     * Passing a null value deletes the key from the passed in deviceStorageMap
     */
    public void setKeyValueIntoDeviceMap(String key, Object value, DeviceStorageMap sourceMap) {
        // A null value removes the key; any other value is stored as its Gson JSON.
        // convertToRegional uses this on a fresh map, where removal has no effect.
        try {
            if (value == null) {
                sourceMap.remove(key);
            } else {
                String json = GsonInstrumentation.toJson(new Gson(), value);
                sourceMap.put(key, json);
            }
        } catch (JsonSyntaxException e) {
            Logger.d(TAG, "Device Storage json error for key " + key + e.getMessage());
        }
    }

    /**
     * Merges each region marked TRUE and returns whether any local data changed. For example, if
     * the stored serial for PROD_eu is A and discovery found B, B is saved and the result is true.
     */
    public boolean shouldUpdate(DiscoveryCountDownLatch doneSignal) {
        HashMap<EnvRegionItem, Boolean> discoveredRegions = doneSignal.getDiscoveredRegionResults();
        Set<EnvRegionItem> regionItemSet = discoveredRegions.keySet();

        boolean localDataUpdated = false;
        for (EnvRegionItem item : regionItemSet) {
            // Unboxes the region's result; FALSE entries are skipped.
            if (discoveredRegions.get(item)) {
                // region discovered: merge its certificate, provisions and SSO flag into local storage

                String key = (item.environment ? "PROD_" : "NON_PROD_") + item.regionId;
                String newCertificate = doneSignal.getDiscoveredCertificates().get(key);
                HashMap<String, String> serialNumbersForRegion = CertUtil.getSerialNumbersForRegion(item.environment, item.regionId);
                if (!CertUtil.certificatesEqual(serialNumbersForRegion.get(key), newCertificate)) {
                    serialNumbersForRegion.put(key, newCertificate);
                    // Local-only: the file is written and writeToServicePending is set, but no PUT
                    // is sent now.
                    setKeyValue("CERT_SERIAL_NUMBERS_KEY", serialNumbersForRegion, true);
                    localDataUpdated = true;
                }

                List<ProvisionedTenant> newProvisions = doneSignal.getDiscoveredProvisions().get(item);
                List<ProvisionedTenant> localProvisions = ProvisionedTenantStore.getAllFromRegion(item.environment,
                        item.regionId);
                if (!ProvisionedTenantStore.provisionListEqual(newProvisions, localProvisions)) {
                    // The region's tenants are replaced by the discovered list, which is null when
                    // the region sent no content.
                    ProvisionedTenantStore.replaceForRegion(item, newProvisions);
                    localDataUpdated = true;
                }

                Type type = new TypeToken<Boolean>() {
                }.getType();
                Boolean isSSOPossible = (Boolean) DeviceStorageUtil.getInstance().getKeyValue("IS_POSSIBLE_KEY", type);
                // Only turns the flag on: a local true is never cleared, and a local false or
                // missing value becomes true only if some region reported true.
                if (!(isSSOPossible != null && isSSOPossible)) {
                    if (doneSignal.isSSOPossible()) {
                        DeviceStorageUtil.getInstance().setKeyValue("IS_POSSIBLE_KEY", true, true);
                        localDataUpdated = true;
                    }
                }
            }
        }

        return localDataUpdated;
    }

    public void synchronizeCache(final DeviceStorageListener listener) {
        synchronizeCache(listener, false);
    }

    public void setKeyValue(String key, Object value, boolean isLocalOnly) {
        setKeyValue(key, value, isLocalOnly, null);
    }

    /**
     * Set/add/delete a key:value on the active deviceStorageMap
     * Calling setKeyValue(key,null) will delete the key from the deviceStorageMap
     *
     * @param listener      can be null
     */
    public synchronized void setKeyValue(String key, Object value, boolean isLocalOnly, final DeviceStorageListener listener) {
        if (deviceStorageMap == null) {
            // data hasn't been retrieved or initialized yet
            deviceStorageMap = new DeviceStorageMap();
        }

        try {
            if (value == null) {
                // delete
                deviceStorageMap.remove(key);
            } else {
                Gson gson = new Gson();
                String json = GsonInstrumentation.toJson(gson, value);
                deviceStorageMap.put(key, json);
            }
            // Set before the write, so a skipped or failed PUT leaves the change queued for
            // synchronizeCache.
            writeToServicePending = true;
            writeDeviceStorageMapForRegion(listener, false, !isLocalOnly);
        } catch (JsonSyntaxException e) {
            Logger.d(TAG, "Device Storage json error for key " + key + e.getMessage());
        }
    }
    /**
     * Sends pending changes using the region that isOnboardingOrBackgroundSync selects; with
     * nothing pending, the listener hears success at once.
     */
    public synchronized void synchronizeCache(final DeviceStorageListener listener, boolean isOnboardingOrBackgroundSync) {

        if (writeToServicePending) {
           writeDeviceStorageMapForRegion(listener, isOnboardingOrBackgroundSync, true /*remoteSyncEnabled*/);
        } else {
            if (listener != null) {
                listener.onComplete(true);
            }
        }
    }

    @Instrumented
    public static class RetrieveMapJsonRequest extends IonJsonRequest<DeviceStorageMap> {

        private final boolean handleErrors;

        public RetrieveMapJsonRequest(String requestName, int method, String url, CernResponseListener<CernResponse<DeviceStorageMap>> cernResponseListener,
                                      byte[] postBody, Class<DeviceStorageMap> responseClass, Context context, boolean handleErrors) {
            super(requestName, method, url, cernResponseListener, postBody, responseClass, context);
            this.handleErrors = handleErrors;
        }

        /**
         * When handleErrors is true every error, a 404 included, goes straight to onErrorResponse
         * and onRequestFinished, and super.deliverError is skipped. When false, a 404 is first
         * reported as no content with a null response, and then super.deliverError still runs, so
         * the listener can see both.
         */
        @Override
        public void deliverError(VolleyError error) {
            if (handleErrors) {
                cernResponseListener.onErrorResponse(error);
                cernResponseListener.onRequestFinished();
            } else {
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        // delivering directly to the listener for handling 404 status as no content
                        if (cernResponseListener != null) {
                            // The null argument means onNoContent handlers must not read the
                            // response. Both requests in this class pass handleErrors as true, so
                            // they never take this branch.
                            cernResponseListener.onNoContent(null);
                        }
                    }
                }
                super.deliverError(error);
            }
        }

        @Override
        public DeviceStorageMap parseResponseBody(NetworkResponse networkResponse) throws VolleyError {
            DeviceStorageMap storageMap = null;

            try {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();

                HashMap<String, String> responseMap = GsonInstrumentation.fromJson(gson,
                        new InputStreamReader(new ByteArrayInputStream(networkResponse.data), com.android.volley.toolbox.HttpHeaderParser.parseCharset(networkResponse.headers)),
                        type);

                // the stored map is serialized as JSON under the "value" key
                String decodedStoredMapValue = null;
                if (responseMap != null) {
                    decodedStoredMapValue = responseMap.get("value");
                }

                if (decodedStoredMapValue != null) {
                    // convert the stored JSON to a String to String map
                    Type secondType = new TypeToken<LinkedTreeMap<String, String>>() {
                    }.getType();
                    LinkedTreeMap<String, String> linkedTreeMap = GsonInstrumentation.fromJson(gson, decodedStoredMapValue, secondType);

                    // An empty stored map still gives an empty, non-null DeviceStorageMap, unlike
                    // a missing value field.
                    storageMap = new DeviceStorageMap();
                    if (linkedTreeMap != null) {
                        // copy the entries in the parsed map's order
                        for (String key : linkedTreeMap.keySet()) {
                            storageMap.put(key, linkedTreeMap.get(key));
                        }
                    }
                }
            } catch (JsonSyntaxException | UnsupportedEncodingException e) {
                throw new ParseError(e);
            }
            return storageMap;
        }
    }


}
