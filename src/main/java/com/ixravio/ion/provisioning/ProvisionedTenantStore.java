package com.ixravio.ion.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.RegionUtil;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.SDCardUtil;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * This class is a persistent store of tenants that have been provisioned on the device.
 */
@Instrumented
public final class ProvisionedTenantStore {
    /**
     * Every read-modify-write in this class locks ProvisionedTenantStore.class, the same monitor
     * that the static synchronized stageProvisionMigration uses. That lock is reentrant, so update
     * can call findTenant and add while it already holds it.
     */
    private ProvisionedTenantStore() {
        // No instances needed
    }

    /**
     * broadcast for when provisions change
     */
    public static final String PROVISIONS_CHANGED_ACTION =
            ProvisionedTenantStore.class.getName() + ".PROVISIONS_CHANGED_ACTION";

    /**
     * The leading slash is needed because this name is appended straight onto the directory's
     * absolute path.
     */
    private static final String PROVISIONED_TENANT_STORE_FILENAME = "/ProvisionedTenantStore";
    private static final String TAG = ProvisionedTenantStore.class.getSimpleName();

    /**
     * This is set to true before each provisions-changed broadcast so receivers in this process
     * can recognise their own broadcast. Nothing in this class ever resets it to false.
     */
    public static boolean ignoreProvisionBroadcast;

    /**
     * Gson object for parsing tenant data
     *
     * @return a Gson instance for parsing tenant data
     */
    private static Gson getGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        return builder.create();
    }

    /**
     * Add a tenant to the tenant store. If the tenant is already known to the store, the old entry
     * will be replaced.
     *
     * @param tenant
     *            the tenant to add
     */
    public static void add(ProvisionedTenant tenant) throws IOException {
        // Null and empty tenant ids are both rejected, because the tenant id is the first part of
        // the lookup key.
        if (NullCheckUtils.isNullOrEmpty(tenant.tenantId)) {
            throw new IllegalStateException("tenantId can not be null!");
        }
        synchronized (ProvisionedTenantStore.class) {
            // The read, replace and write all happen under the class lock, so two concurrent adds
            // cannot both start from the same snapshot and lose one entry.
            List<ProvisionedTenant> contentList = readStoreContents();
            String globalId = tenant.user == null ? null : tenant.user.globalId;
            // The key is tenantId, idsp and the user's globalId. A tenant with no user is looked
            // up as a shared tenant. A replaced entry moves to the end of the list.
            ProvisionedTenant previousTenant = findTenant(tenant.tenantId, tenant.idsp, globalId, contentList);
            if (null != previousTenant) {
                contentList.remove(previousTenant);
            }
            contentList.add(tenant);

            // persist the store
            writeStoreContents(contentList);
        }
    }

    /**
     * filters out provisions for the corresponding region and environment
     *
     * @param region region info
     * @param existingProvisions list to filter from
     * @return a fresh filtered list
     */
    public static List<ProvisionedTenant> filterByRegion(RegionUtil.EnvRegionItem region, List<ProvisionedTenant> existingProvisions) {
        List<ProvisionedTenant> tenantList = new ArrayList<>();

        for (ProvisionedTenant tenant : existingProvisions) {
            // Null entries are skipped. The region match ignores case here, unlike
            // replaceForRegion and the certificate checks, which compare with equals.
            if (null != tenant && tenant.prod == region.environment
                    && tenant.regionId.equalsIgnoreCase(region.regionId)) {
                tenantList.add(tenant);
            }
        }

        return tenantList;
    }

    /**
     * filters and creates a new list based on the isProduction field
     *
     * @param list
     *            list to filter
     * @param isProd
     *            filter condition
     * @return filtered list
     */
    public static List<ProvisionedTenant> filterTenants(List<ProvisionedTenant> list, boolean isProd) {
        List<ProvisionedTenant> filteredList = new ArrayList<>();
        for (ProvisionedTenant tenant : list) {
            // This keeps only tenants whose environment and region still resolve to a region URL.
            if (tenant.prod == isProd && IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId) != null) {
                filteredList.add(tenant);
            }
        }
        return filteredList;
    }

    /**
     * Find a tenant in the tenant store by tenant ID, idsp and user
     *
     * @param tenantId
     *            tenant ID
     * @param idsp
     *            idsp of the tenant
     * @param globalId
     *            user's globalId
     */
    public static ProvisionedTenant findTenant(String tenantId, String idsp, String globalId) {
        List<ProvisionedTenant> list = getAll();
        return findTenant(tenantId, idsp, globalId, list);
    }

    /**
     * gets all provisions
     *
     * @return the list of provisions
     */
    public static List<ProvisionedTenant> getAll() {
        // return a non-modifiable copy of store contents.
        synchronized (ProvisionedTenantStore.class) {
            // Callers get a read-only view and must copy it before changing it, as
            // replaceForRegion does.
            return Collections.unmodifiableList(readStoreContents());
        }
    }

    /**
     * gets a region-filtered list of provisions
     *
     * @param isProduction
     *            environment to filter with
     * @param regionId
     *            regionId to filter with
     * @return the list of provisions
     */
    public static List<ProvisionedTenant> getAllFromRegion(boolean isProduction, String regionId) {
        List<ProvisionedTenant> regionTenants = new ArrayList<>();
        // This always reads the device storage service, whatever the platform level, and it does
        // not take the class lock.
        List<ProvisionedTenant> allTenants = readStoreContentsFromDeviceStorage();

        for (ProvisionedTenant tenant : allTenants) {
            // filter on the requested environment and the regionId associated with the provision
            if (tenant.prod == isProduction) {
                // The region comparison ignores case. A null regionId parameter never matches.
                if (tenant.regionId.equalsIgnoreCase(regionId)) {
                    regionTenants.add(tenant);
                }
            }
        }

        // return a non-modifiable copy of store contents.
        return Collections.unmodifiableList(regionTenants);
    }

    /**
     * Obtain a reference to the file where data is stored for this app.
     *
     * @return reference to a File  wrapped in an AtomicFile
     */
    public static AtomicFile getStorageFile() throws IOException {
        // first try to get directory on SD card:
        SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);

        File dir = SDCardUtil.getIxravioDirectory();
        if (!dir.exists()) {
            Logger.i(TAG, "getStorageFile: directory does not exist -- creating at: " + dir.getPath());
            // mkdir creates only the last directory level. If the parent is missing, this fails
            // and the IOException is thrown.
            if (!dir.mkdir()) {
                throw new IOException("Could not make directory");
            } else {
                // add .nomedia file so this directory doesn't show up in Android Gallery
                FileUtils.touch(new File(dir.getAbsolutePath() + "/.nomedia"));
            }
        }

        File storeFile = new File(dir.getAbsolutePath() + PROVISIONED_TENANT_STORE_FILENAME);
        if(!storeFile.exists()){
            Logger.i(TAG, "getStorageFile: tenant file does not exist -- creating at: " + storeFile.getPath());
            // createNewFile returns false if the file appeared after the exists check. That case
            // is also reported as an IOException.
            if(!storeFile.createNewFile()) {
                throw new IOException("Could not make file");
            }
        }

        return new AtomicFile(storeFile);
    }

    /**
     * merges the tenant list from an api retrieve with the existing provision list
     *
     * @param tenants
     *            list of tenants to merge
     */
    public static void mergeFromRetrieve(List<ProvisionedTenant> tenants) {
        if(tenants != null) {
            // The lock is held for the whole batch. The store is reread and rewritten for every
            // tenant, so each write builds on the one before.
            synchronized (ProvisionedTenantStore.class) {
                for (ProvisionedTenant tenant : tenants) {
                    if (NullCheckUtils.isNullOrEmpty(tenant.tenantId)) {
                        // An empty tenantId aborts the loop with an exception. Tenants earlier in
                        // the batch are already written by then.
                        throw new IllegalStateException("tenantId can not be null!");
                    }
                    List<ProvisionedTenant> contentList = readStoreContents();
                    String globalId = tenant.user == null ? null : tenant.user.globalId;
                    ProvisionedTenant previousTenant = findTenant(tenant.tenantId, tenant.idsp, globalId, contentList);
                    if (null != previousTenant) {
                        contentList.remove(previousTenant);
                    }
                    contentList.add(tenant);

                    // persist the store
                    try {
                        writeStoreContents(contentList);
                    } catch (IOException e) {
                        // A failed write is only logged. That tenant is not retried, and the next
                        // iteration rereads the stored contents.
                        Logger.e(TAG, "Exception caught during provision merge: " + e.getMessage());
                        // Flow through.
                    }
                }
            }
        }
    }

    /**
     * persists the given tenant list to device storage
     * if none of the provisions match the region provided, delete the certificate
     *
     * @param tenants
     *            the list of tenants to persist
     * @param regionId
     *            the region to remove the certificate for
     * @param isProduction
     *            the environment to remove the certificate for
     */
    private static void persistStoreAndRemoveCertificate(List<ProvisionedTenant> tenants, boolean isProduction, String regionId) {
        // The client certificate for an environment and region is deleted only when a regionId is
        // given and no remaining tenant shares both.
        if(null != tenants && null != regionId) {
            boolean inRegion = false;
            for(ProvisionedTenant tenant : tenants) {
                if(tenant.prod == isProduction && tenant.regionId.equals(regionId)) {
                    inRegion = true;
                    break;
                }
            }
            if(!inRegion) {
                CertUtil.deleteClientCertFromDevice(isProduction, regionId);
            }
        }
        // The service copy is written even when the list is null or the certificate check was
        // skipped.
        persistStoreContentsToService(tenants);
    }

    /**
     * Persists the store contents to disk.
     * <p>
     * Note - this method does not interact with the device storage service.
     *
     * @param storeContents the list of tenants to persist
     * @throws IOException in the event of a failure to write to disk
     */
    private static void persistStoreContentsToDisk(List<ProvisionedTenant> storeContents) throws IOException {
        Logger.d(TAG, "persist tenant store to disk");

        String jsonData = "";
        if (!storeContents.isEmpty()) {
            Gson gson = getGson();
            if (!(gson instanceof Gson)) {
                jsonData = gson.toJson(storeContents);
            } else {
                jsonData = GsonInstrumentation.toJson(gson, storeContents);
            }

            // When the list is non-empty, output of two characters or fewer, such as "[]", means
            // serialization lost the tenants. Nothing is written in that case, so the previous
            // file contents survive.
            if (jsonData.isEmpty() || jsonData.length() <= 2) {
                new IonAuthnRemoteErrorLog().report(IonApplication.getInstance(), 
                        "Json parsing of provisioned tenant store resulted in an empty list");
                return;
            }
        }

        // Initialize an atomic file for write and ensure it gets closed safely
        FileOutputStream fos = null;
        AtomicFile atomicFile = null;
        try {
            atomicFile = getStorageFile();
            // AtomicFile writes to a separate file, and finishWrite replaces the stored file only
            // once the whole write has succeeded.
            fos = atomicFile.startWrite();
            fos.write(jsonData.getBytes());
            atomicFile.finishWrite(fos);
        } catch (IOException e) {
            // close and delete tmp file while keeping original file
            if (atomicFile != null) {
                // Failing the write discards the partial data and keeps the last committed file.
                // fos is still null if startWrite itself threw.
                atomicFile.failWrite(fos);
            }

            new IonAuthnRemoteErrorLog().report(IonApplication.getInstance(), "File IO prevented provisioned tenant store from persisting");
            Logger.e(TAG, "Failed to persist the tenant store", e);
            // The error is rethrown, so writeStoreContents skips the service write whenever the
            // disk write fails.
            throw e;
        }
    }

    /**
     * Persists the store contents to device storage.
     *
     * @param storeContents the list of tenants to persist
     */
    private static void persistStoreContentsToService(List<ProvisionedTenant> storeContents) {
        Logger.d(TAG, "persist tenant store to service");
        DeviceStorageUtil.getInstance().setKeyValue("PROVISIONED_TENANT_STORE_KEY", storeContents, true);
    }

    /**
     * Helper method to determine a detailed equality for 2 list of provisions.
     *
     * @param list1 first list to check
     * @param list2 second list to check
     * @return {@link Boolean#TRUE} if the provision lists are equal, otherwise {@link Boolean#FALSE} for everything else (including null).
     */
    public static boolean provisionListEqual(List<ProvisionedTenant> list1, List<ProvisionedTenant> list2) {
        boolean equal = false;


        if (list1 == null) {
            // A null list and an empty list count as equal.
            equal = list2 == null || list2.isEmpty();
        } else if (list2 == null) {
            equal = list1.isEmpty();
        } else if (list1.size() == list2.size() && list1.containsAll(list2)) {
            equal = true;
        }

        return equal;
    }

    /**
     * Reads the contents of the tenant store. Dependent on the version of the device the data
     * will be fetched from file system storage or using the device storage service.
     *
     * @return the contents of the ION tenant store
     */
    private static List<ProvisionedTenant> readStoreContents() {
        // Before R the file on disk is the source of truth. From R on, the device storage service
        // is.
        return DeviceStorageUtil.isBeforeR() ? readStoreContentsFromDisk() : readStoreContentsFromDeviceStorage();
    }

    /**
     * Reads the tenant store from the given device storage map.
     *
     * @param map the map to inspect
     * @return a list of provisions
     */
    @SuppressWarnings("unchecked")
    public static List<ProvisionedTenant> readStoreContentsFromDeviceStorage(DeviceStorageMap map) {
        Logger.d(TAG, "loading tenant store from device service");

        Type tenantListType = new TypeToken<List<ProvisionedTenant>>() {}.getType();
        List<ProvisionedTenant> provisions = (List<ProvisionedTenant>) DeviceStorageUtil.getInstance()
                .getKeyValueFromDeviceMap("PROVISIONED_TENANT_STORE_KEY", tenantListType, map);
        // A missing key yields an empty, modifiable list rather than null.
        return provisions == null ? new ArrayList<>(): provisions;
    }

    /**
     * Read the contents of the tenant store from the device storage service.
     *
     * @return the contents of the ION tenant store
     */
    @SuppressWarnings("unchecked")
    public static List<ProvisionedTenant> readStoreContentsFromDeviceStorage() {
        Logger.d(TAG, "loading tenant store from device service");

        Type tenantListType = new TypeToken<List<ProvisionedTenant>>() {}.getType();
        List<ProvisionedTenant> storeContents = (List<ProvisionedTenant>) DeviceStorageUtil.getInstance()
                .getKeyValue("PROVISIONED_TENANT_STORE_KEY", tenantListType);
        return storeContents == null ? new ArrayList<>(): storeContents;
    }

    /**
     * Read the contents of the tenant store file and return the list of tenants in the file.
     *
     * @return the contents of the ION tenant store
     */
    private static List<ProvisionedTenant> readStoreContentsFromDisk() {
        Logger.d(TAG, "loading tenant store from disk");

        List<ProvisionedTenant> tenantList;
        try {
            AtomicFile atomicFile = getStorageFile();
            String tenantListAsJson = new String(atomicFile.readFully(), Charsets.UTF_8);

            Type tenantListType = new TypeToken<List<ProvisionedTenant>>() {}.getType();
            Gson gson = getGson();
            if (!(gson instanceof Gson)) {
                tenantList = gson.fromJson(tenantListAsJson, tenantListType);
            } else {
                tenantList = GsonInstrumentation.fromJson(gson, tenantListAsJson, tenantListType);
            }
            // Gson returns null for an empty document, which is what persistStoreContentsToDisk
            // writes for an empty list. That null becomes an empty list here.
            return tenantList == null ? new ArrayList<ProvisionedTenant>(): tenantList;

        } catch (IOException e) {
            Logger.e(TAG, "Failed to load provisioned tenant store", e);
            // A read failure looks the same as an empty store to callers. A later add would then
            // persist only the new tenant.
            return new ArrayList<>();
        }
    }

    /**
     * remove the tenant from the provision list
     *
     * @param tenant
     *            the tenant to remove
     */
    public static void remove(ProvisionedTenant tenant) {
        synchronized (ProvisionedTenantStore.class) {
            // A null tenant changes nothing and sends no broadcast.
            if (tenant == null) {
                return;
            }
            List<ProvisionedTenant> contentList = readStoreContents();
            String globalId = tenant.user == null ? null : tenant.user.globalId;
            // If tenantId is null, findTenant returns null. The unchanged list is then still
            // persisted and the broadcast still goes out.
            ProvisionedTenant previousTenant = findTenant(tenant.tenantId, tenant.idsp, globalId, contentList);
            if (null != previousTenant) {
                contentList.remove(previousTenant);
            }

            // persist to disk and device storage
            try {
                if (DeviceStorageUtil.isBeforeR()) {
                    // Before R, the disk write runs first and does its own certificate check.
                    // persistStoreAndRemoveCertificate then repeats that check and writes the
                    // service copy.
                    persistStoreContentsToDisk(contentList, tenant.prod, tenant.regionId);
                }
                persistStoreAndRemoveCertificate(contentList, tenant.prod, tenant.regionId);
            } catch (IOException e) {
                // unable to persist
                new IonAuthnRemoteErrorLog().report(IonApplication.getInstance(), "During a provision remove, the following exception was thrown: " + e.getMessage());
            }
        }
        // The broadcast goes out after the lock is released. It is sent even if no entry matched
        // or persisting failed.
        sendProvisionChangedBroadcast(tenant.prod, tenant.regionId);
    }

    /**
     * remove all provisions from the provision list
     */
    public static void removeAll() {
        synchronized (ProvisionedTenantStore.class) {
                try {
                        writeStoreContents(new ArrayList<ProvisionedTenant>());
                } catch (IOException e) {
                        // unable to persist
                        new IonAuthnRemoteErrorLog().report(IonApplication.getInstance(), "During a provision remove all, the following exception was thrown: " + e.getMessage());
                        // Flow through.
                }
            // Certificates are deleted even if the write failed, and no broadcast is sent.
            CertUtil.deleteAllClientCertsFromDevice();
        }
    }

    /**
     * replaces the provision list for the given region and environment
     *
     * @param region
     *            region info for replacement
     * @param replacementProvisions
     *            new list of provisions
     */
    public static synchronized void replaceForRegion(RegionUtil.EnvRegionItem region, List<ProvisionedTenant> replacementProvisions) {
        // The class lock covers the read and the write below, so a concurrent add or remove is not
        // overwritten.
        List<ProvisionedTenant> allProvisions = getAll();
        List<ProvisionedTenant> newProvisions = new ArrayList<>();
        for (ProvisionedTenant tenant : allProvisions) {
            // An entry is kept unless both the environment and the exact, case-sensitive regionId
            // match the region being replaced.
            if (tenant.prod != region.environment || !tenant.regionId.equals(region.regionId)) {
                newProvisions.add(tenant);
            }
        }

        if (null != replacementProvisions) {
            // Replacement entries are appended without a duplicate check against each other.
            newProvisions.addAll(replacementProvisions);
        }

        try {
            writeStoreContents(newProvisions);
        } catch (IOException e) {
            Logger.e(TAG, "Exception caught during replacing provisions for region " + e.getMessage());
            // Flow through.
        }
    }

    /**
     * sets the migration file to the current provision list
     */
   public static synchronized void stageProvisionMigration() {

       // Before R, this copies the disk contents into the device storage service. Later reads from
       // R on then find the same tenants.
       if (DeviceStorageUtil.isBeforeR()) {
           List<ProvisionedTenant> allProvisions = readStoreContentsFromDisk();
           DeviceStorageUtil.getInstance().setKeyValue("PROVISIONED_TENANT_STORE_KEY", allProvisions, true);
       }
   }
    /**
     * updates a provision with the given information
     *
     * @param tenantId
     *            id of the tenant to update
     * @param tenantIdsp
     *            idsp of the tenant to update
     * @param isSharedTenant
     *            flag for shared provision
     * @param auth
     *            updated information
     */
    public static void update(String tenantId, String tenantIdsp, boolean isSharedTenant, AuthnResponse auth)
            throws IOException {
        // A null activity makes the full name use the current ION activity, or a fixed format if
        // there is none.
        update(tenantId, tenantIdsp, isSharedTenant, auth, null);
    }

    /**
     * Persist the list of tenants to device storage and disk if storage is available.
     *
     * @param tenantList the list of tenants to write
     */
    private static void writeStoreContents(List<ProvisionedTenant> tenantList) throws IOException {
        // The disk is written first. An IOException there propagates and the service copy is not
        // updated.
        if (DeviceStorageUtil.isBeforeR()) {
            persistStoreContentsToDisk(tenantList);
        }
        persistStoreContentsToService(tenantList);
    }

    public static ProvisionedTenant findTenant(String tenantId, String idspId, String globalId, List<ProvisionedTenant> contentList) {
        // A null tenantId never matches. A null contentList is never read in that case.
        if (null == tenantId) {
            return null;
        }
        for (ProvisionedTenant tenant : contentList) {
            if (tenantId.equals(tenant.tenantId)) {
                if (NullCheckUtils.isNullOrEmpty(idspId)) {
                    // With no idsp in the query, a stored idsp matches when it is empty or equal
                    // to the queried tenantId.
                    if (NullCheckUtils.isNullOrEmpty(tenant.idsp) || tenant.idsp.equals(tenantId)) {
                        // okay, both are null (or equal), go on
                    } else {
                        continue;
                    }
                } else {
                    // An idsp equal to the tenant id is treated the same as no idsp. For example,
                    // a stored "T1" with a null idsp matches a query for tenant "T1" with idsp
                    // "T1".
                    if (NullCheckUtils.isNullOrEmpty(tenant.idsp)) {
                        if (!idspId.equals(tenant.tenantId)) {
                            continue;
                        }
                    } else {
                        if (!idspId.equals(tenant.idsp)) {
                            continue;
                        }
                    }
                    // else, both have value and are equal, go on
                }

                // With no globalId, only a shared tenant can match. With a globalId, only a tenant
                // whose user has that id can match. The first match in list order wins.
                if (NullCheckUtils.isNullOrEmpty(globalId)) {
                    if (tenant.isSharedTenant()) {
                        return tenant;
                    } else {
                        continue;
                    }
                } else if (tenant.user != null && globalId.equals(tenant.user.globalId)) {
                    return tenant;
                }
            }
        }

        return null;
    }
    /**
     * updates a provision with the given information
     *
     * The activity is used to get the localized full name format of the user.
     *
     * @param tenantId
     *            tenantId of the tenant to update
     * @param tenantIdsp
     *            idsp of tenant to update
     * @param isSharedTenant
     *            flag for shared tenant
     * @param auth
     *            updated AuthnResponse information
     * @param activity
     *            the Activity that the change is coming from
     */
    public static void update(String tenantId, String tenantIdsp, boolean isSharedTenant, AuthnResponse auth, Activity activity)
            throws IOException {
        Logger.d(TAG, "update tenant = " + tenantId + " idsp = " + tenantIdsp + ", auth = " + auth);

        synchronized (ProvisionedTenantStore.class) {
            if (!isSharedTenant) {
                // With SSO enabled the user's globalId is the lookup key, and otherwise the openId
                // is. auth and its user must be non-null.
                String globalId = IonAuthnApplication.isSSOEnabled()? auth.getUser().getGlobalId() : auth.getUser().getOpenId();
                ProvisionedTenant tenant = findTenant(tenantId, tenantIdsp, globalId);
                if (tenant != null) {
                    Logger.d(TAG, "updating: " + tenant);

                    ProvisionedTenant newTenant = new ProvisionedTenant();

                    // copy fields that cannot be updated
                    newTenant.tenantDisplay = tenant.tenantDisplay;
                    newTenant.tenantId = tenant.tenantId;
                    newTenant.tenantLocation = tenant.tenantLocation;
                    newTenant.tenantDomain = tenant.tenantDomain;
                    newTenant.regionId = tenant.regionId;
                    newTenant.prod = tenant.prod;
                    newTenant.idsp = tenant.idsp;
                    newTenant.idspDescription = tenant.idspDescription;

                    // update fields that can be modified
                    if (auth.getIdspDescription() != null) {
                        newTenant.idspDescription = auth.getIdspDescription();
                    }
                    newTenant.tenantColor = tenant.tenantColor;
                    if (auth.getBadgeColor() != null) {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse. That happens before anything is written.
                        newTenant.tenantColor = Color.parseColor(auth.getBadgeColor());
                    }

                    // user fields
                    newTenant.user = new ProvisionedTenant.ProvisionedTenantUser();
                    newTenant.user.globalId = tenant.user.globalId;
                    newTenant.user.username = auth.getUser().getUsername();
                    newTenant.user.firstName = auth.getUser().getFirstName();
                    newTenant.user.lastName = auth.getUser().getLastName();
                    if(activity == null) {
                        activity = IonActivity.getCurrentIONBaseActivity();
                    }
                    if(activity != null) {
                        // The localized format receives the last name first, then the first name.
                        // The fallback gives "Doe, Jane" for first name Jane and last name Doe.
                        newTenant.user.fullName = String.format(
                                activity.getString(R.string.full_name),
                                auth.getUser().getLastName(),
                                auth.getUser().getFirstName());
                    } else {
                        // fallback format when no activity is available
                        newTenant.user.fullName = String.format(
                                "%s, %s",
                                auth.getUser().getLastName(),
                                auth.getUser().getFirstName());
                    }

                    // update only if update required
                    if (!tenant.equals(newTenant)) {
                        // add is called only when the rebuilt entry differs from the stored one by
                        // equals, which avoids rewriting the store on every login.
                        add(newTenant);
                    }
                } else {
                    Logger.d(TAG, "no user tenant found to update");
                }
            } else {
                boolean updated = false;
                String globalId = null;
                // A null globalId restricts the lookup to the shared tenant for this tenantId and
                // idsp.
                ProvisionedTenant tenant = findTenant(tenantId, tenantIdsp, globalId);
                if (tenant != null) {
                    Logger.d(TAG, "updating: " + tenant);

                    // updatable concurrent fields
                    if (auth.getBadgeColor() != null && Color.parseColor(auth.getBadgeColor()) != tenant.tenantColor) {
                        tenant.tenantColor = Color.parseColor(auth.getBadgeColor());
                        updated = true;
                    }

                    if (auth.getIdspDescription() != null && !auth.getIdspDescription().equals(tenant.idspDescription)) {
                        tenant.idspDescription = auth.getIdspDescription();
                        updated = true;
                    }

                    // update only if update required
                    if (updated) {
                        // The found instance was changed in place. add then replaces the stored
                        // entry that has the same key.
                        add(tenant);
                    }
                } else {
                    Logger.d(TAG, "no shared tenant found to update");
                }

            }
        }
    }

    /**
     * Notify interested parties that list of provisions has changed, but ignore itself
     *
     * @param isProd
     *            environment of the change
     * @param regionId
     *            region of the change
     */
    public static void sendProvisionChangedBroadcast(boolean isProd, String regionId) {
        ignoreProvisionBroadcast = true;
        Intent intent = new Intent(PROVISIONS_CHANGED_ACTION);
        intent.putExtra("REGION_EXTRA", regionId);
        intent.putExtra("ENVIRONMENT_EXTRA", isProd);
        // Receivers get the region under "REGION_EXTRA" and the environment as a boolean under
        // "ENVIRONMENT_EXTRA".
        IonApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * persists the given tenant list to disk
     * if none of the provisions match the region provided, delete the certificate
     *
     * @param tenants
     *            the list of tenants to persist
     * @param isProduction
     *            the environment to remove the certificate for
     * @param regionId
     *            the region to remove the certificate for
     * @throws IOException in the event of a failure to write to disk
     */
    private static void persistStoreContentsToDisk(List<ProvisionedTenant> tenants, boolean isProduction, String regionId) throws IOException {
        if(null != regionId) {
            boolean inRegion = false;
            for(ProvisionedTenant tenant : tenants) {
                if(tenant.prod == isProduction && tenant.regionId.equals(regionId)) {
                    inRegion = true;
                    break;
                }
            }
            if(!inRegion) {
                CertUtil.deleteClientCertFromDevice(isProduction, regionId);
            }
        }
        persistStoreContentsToDisk(tenants);
    }
}
