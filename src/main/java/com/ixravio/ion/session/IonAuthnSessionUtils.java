package com.ixravio.ion.session;

import android.content.Context;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.util.EncryptionException;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Map;

/**
 * Helper class for retrieving and manipulating session information
 * obtained from the user authentication (authn) web service.
 */
@Instrumented
public final class IonAuthnSessionUtils {
    
    /** Tenant info local storage key. */
    public static final String TENANT_KEY = IonAuthnSessionUtils.class.getName() + ".TENANT_KEY";
    
    /**
     * Kept only in this static field and never written to the session store or to disk, so it is
     * null after a process restart until setLogoutBroadcastSessionID runs again.
     */
    private static String lastLoggedInSessionID;
    
    /** Debugging; logging tag. */
    private static final String TAG = IonAuthnSessionUtils.class.getSimpleName();
    
    /**
     * SessionStore key for the provisioning workflow. While a workflow is stored, its tenant
     * credential takes priority over the selected tenant in the IdSP and tenant id lookups below.
     */
    private static final String PROVISION_WORKFLOW_KEY =
            IonAuthnSessionUtils.class.getName() + ".PROVISION_WORKFLOW_KEY";
    
    /** Gson instance for reuse. */
    private static final Gson gson = new Gson();
    
    /** This is just a static utility class. */
    private IonAuthnSessionUtils() {
        // Nothing to do here at all.
    }
    
    /**
     * Read and decrypt the authentication response persisted in the session store file.
     *
     * @return The decrypted authentication response or null if none is stored or it could not be
     * decrypted.
     */
    public static AuthnResponse decryptAuthnResponse(final Context context) {
        // An EncryptionException leaves this null, so a stored file that cannot be decrypted gives
        // the same null result as a missing one.
        byte[] authnBytes = null;
        try {
            byte[] encryptedAuthnResponse = IonSessionUtils.getStoredSessionInfo(context);
            if (encryptedAuthnResponse == null) {
                return null;
            }
            authnBytes = IonApplication.getInstance().getEncryption().decrypt(encryptedAuthnResponse);
        } catch (EncryptionException e) {
            Logger.e(TAG, "Error reading authnResponse", e);
        }
        
        if (authnBytes != null) {
            // Decoded as UTF-8. This matches String.getBytes() on the write side, because
            // Android's default charset is UTF-8.
            return GsonInstrumentation.fromJson(gson, new String(authnBytes, Charsets.UTF_8),
                    AuthnResponse.class);
        } else {
            return null;
        }
    }
    
    /**
     * Retrieve the authentication response from wherever it has been persisted since the last
     * re-authorization.
     *
     * @return The authentication response obtained by the web service or null if no such response
     * has
     * ever been persisted.
     */
    public static AuthnResponse getAuthnResponse() {
        // This reads the in-memory session only and never touches disk. It is null until
        // setAuthnResponse or reloadAuthnResponse has put a response.
        return (AuthnResponse) SessionStore.getInstance()
                .get(AuthnResponse.AUTHN_RESPONSE_KEY);
    }
    
    /**
     * Get the Capabilities.
     *
     * @return capabilities - an object containing the user's capabilities.
     */
    public static Capabilities getCapabilities() {
        AuthnResponse authnResponse = getAuthnResponse();
        return authnResponse != null ? authnResponse.getCapabilities() : null;
    }
    
    /**
     * Retrieve the features flags associated with the current authentication response.
     *
     * @return The set of configured feature flags or null if the user has not yet authenticated.
     */
    public static Map<String, Boolean> getFeatures() {
        AuthnResponse authnResponse = getAuthnResponse();
        return authnResponse != null ? authnResponse.getFeatures() : null;
    }
    
    /**
     * @return The IdSP associated with the current authentication response or null if the user has
     * not yet authenticated.
     */
    public static String getIdsp() {
        // A workflow credential is used only when its idsp is non-null; otherwise the selected
        // tenant's idsp applies.
        ProvisioningWorkflowStatus workFlowStatus = (ProvisioningWorkflowStatus) SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);
        if(workFlowStatus != null && workFlowStatus.tenantCredential != null && workFlowStatus.tenantCredential.idsp != null)
            return workFlowStatus.tenantCredential.idsp;

        ProvisionedTenant selectedTenant = getTenant();
        return selectedTenant == null ? null : selectedTenant.idsp;
    }

    /**
    * @return The IdSP description for the current IdSP associated with the current authentication response
    * or null if the user has not yet authenticated.
    */
    public static String getIdspDescription() {
        ProvisioningWorkflowStatus workFlowStatus = (ProvisioningWorkflowStatus) SessionStore.getInstance()
                .get(PROVISION_WORKFLOW_KEY);
        if (workFlowStatus != null && workFlowStatus.tenantCredential != null && workFlowStatus.tenantCredential.idspDescription != null)
            return workFlowStatus.tenantCredential.idspDescription;
        ProvisionedTenant selectedTenant = getTenant();
        return selectedTenant == null ? null : selectedTenant.idspDescription;
    }
    
    public static String getLogoutBroadcastSessionID(){
        return lastLoggedInSessionID;
    }
    
    public static ProvisioningWorkflowStatus getProvisioningWorkflow() {
        return (ProvisioningWorkflowStatus) SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);
    }
    
    /**
     * @return Tenant info active in the current authentication response or null if the user has not
     * yet authenticated.
     */
    public static ProvisionedTenant getTenant() {
        return (ProvisionedTenant) SessionStore.getInstance().get(TENANT_KEY);
    }
    
    /**
     * @return The tenant id associated with the current authentication response or an empty
     * string if no tenant is known.
     */
    public static String getTenantId() {
        // Returns "" when neither source is known, but a selected tenant whose tenantId is null
        // still yields null. setAuthnResponse stamps this value into the persisted response.
        ProvisioningWorkflowStatus workFlowStatus = (ProvisioningWorkflowStatus) SessionStore.getInstance()
                .get(PROVISION_WORKFLOW_KEY);
        if (workFlowStatus != null && workFlowStatus.tenantCredential != null && workFlowStatus.tenantCredential.tenantId != null)
            return workFlowStatus.tenantCredential.tenantId;
        ProvisionedTenant selectedTenant = getTenant();
        return selectedTenant == null ? "" : selectedTenant.tenantId;
    }
    
    /**
     * Retrieves the tenant built from the provisioning workflow's credential, or otherwise the
     * {@link ProvisionedTenant} selected via {@link IonAuthnSessionUtils#setTenant}.
     *
     * @return the selected {@link ProvisionedTenant} or null if a Tenant has not been selected
     * yet.
     */
    public static ProvisionedTenant getTenantInfo() {
        // A new tenant is built on every call, so changes to the returned object are not stored.
        // Only regionId, prod, tenantId, tenantDisplay and idsp are copied; idspDescription and
        // any other fields keep their defaults.
        ProvisioningWorkflowStatus workFlowStatus = (ProvisioningWorkflowStatus) SessionStore.getInstance()
                .get(PROVISION_WORKFLOW_KEY);
        if (workFlowStatus != null && workFlowStatus.tenantCredential != null) {
            ProvisionedTenant tenant = new ProvisionedTenant();
            TenantCredential tenantCredential = workFlowStatus.tenantCredential;
            tenant.regionId = tenantCredential.regionId;
            tenant.prod = tenantCredential.prod;
            tenant.tenantId = tenantCredential.tenantId;
            tenant.tenantDisplay = tenantCredential.tenantDisplay;
            tenant.idsp = tenantCredential.idsp;
            return tenant;
        } else {
            return getTenant();
        }
    }
    
    /**
     * @return The user information retrieved as <strong>part</strong> of the associated
     * authentication process <strong>or</strong> null if the user is not yet authenticated (or
     * logged in).
     */
    public static User getUser() {
        AuthnResponse authResponse = getAuthnResponse();
        return authResponse != null ? authResponse.getUser() : null;
    }
    
    /**
     * Check to see if a given feature is enabled in the current user session.  If no user is
     * authenticated or the given feature has not been configured the given feature will be
     * considered to be disabled for the current user.
     *
     * @param feature The name of the feature that will be queried for enablement.
     *
     * @return True if the given feature is enabled for the current user or false otherwise.
     */
    public static Boolean isFeatureEnabled(final String feature) {
        Map<String, Boolean> features = getFeatures();
        if (features == null) {
            return false;
        }
        // A feature missing from the map counts as disabled, so this method never returns null.
        Boolean enabled = features.get(feature);
        return enabled == null ? Boolean.FALSE : enabled;
    }
    
    public static Boolean isInDiscoveryWorkflow() {
        ProvisioningWorkflowStatus status = getProvisioningWorkflow();
        // The discovery flag is read only while a workflow is stored; with none, the result is
        // false.
        return status == null ? false : status.discovery;
    }
    
    public static Boolean isInProvisioningWorkflow() {
        ProvisioningWorkflowStatus status = getProvisioningWorkflow();
        return status != null;
    }
    
    /**
     * Determines if PIN is enabled or disabled.
     *
     * @return true if SSO is not enabled, otherwise whether the SSO unlock should be shown.
     */
    public static boolean isPINEnabled() {
        // Without SSO the PIN is always enabled. With SSO it is disabled only when the unlock
        // restriction mode is disabled.
        if(IonAuthnApplication.isSSOEnabled()) {
            return shouldShowSSOUnlock();
        }else
            return true;
    }
    
    /**
     * @see #persistHasPin(Context, boolean)
     */
    public static void persistHasExceededMaxAttempts(final Context context,
                                                     final boolean hasExceededMaxAttempts) {
        // The user is changed in place inside the in-memory response, then the whole response is
        // encrypted and rewritten. With no user, nothing is stored.
        User user = getUser();
        if (user != null) {
            user.setHasExceededMaxAttempts(hasExceededMaxAttempts);
            setAuthnResponse(context, getAuthnResponse());
        }
    }
    
    /**
     * Persist the boolean flag that indicates whether the current user has a PIN.
     *
     * @param context The context used for encrypting the persisted authentication results.
     * @param hasPin  The hasPin value that corresponds to the current user's PIN state.
     */
    public static void persistHasPin(final Context context, final boolean hasPin) {
        User user = getUser();
        if (user != null) {
            user.setHasPin(hasPin);
            setAuthnResponse(context, getAuthnResponse());
        }
    }
    
    /**
     * Persist the PIN Service status of the current user.
     *
     * @param pinServiceDown Whether the PIN Service is down.
     */
    public static void persistPinServiceDown(final Context context, final boolean pinServiceDown) {
        User user = getUser();
        if (user != null) {
            user.setPinServiceDown(pinServiceDown);
            setAuthnResponse(context, getAuthnResponse());
        }
    }
    
    /**
     * Reload the persisted authentication response into the session and select its tenant.
     *
     * @return True will be returned if the response was present, both the tenant id and user
     * were found and a matching provisioned tenant exists.
     */
    public static boolean reloadAuthnResponse(final Context context, final boolean copyCookies) {
        // Every false return happens before any SessionStore write, so a failed reload leaves the
        // current session untouched.
        AuthnResponse response = decryptAuthnResponse(context);
        if (response == null) {
            return false;
        }

        String tenantId = response.getTenant();
        if (response.getUser() == null || tenantId == null) {
            return false;
        }

        User user = response.getUser();
        String idsp = user.getIdsp();
        // Shared-provision users are always looked up without an openId.
        String openId = user.isSharedProvision() ? null : user.getOpenId();
        ProvisionedTenant tenant = ProvisionedTenantStore.findTenant(tenantId, idsp, openId);

        if (tenant == null) {
            // Try again with a null openid
            tenant = ProvisionedTenantStore.findTenant(tenantId, idsp, null);
            if (tenant == null) {
                return false;
            }
        }
        // The tenant must be selected before any later setAuthnResponse, which stamps the
        // persisted response with getTenantId().
        setTenant(tenant);

        // Timeouts are applied only when no response is in memory yet, so a reload over an
        // existing session keeps the timeouts already in force.
        if (SessionStore.getInstance().get(AuthnResponse.AUTHN_RESPONSE_KEY) == null) {
            Capabilities capabilities = response.getCapabilities();

            TimeoutTracker.setTimeouts(capabilities.getSessionLockTimeout(),
                    capabilities.getPersonalSessionLockTimeout(),
                    capabilities.getSharedSessionLockTimeout(),
                    capabilities.getKioskSessionLockTimeout());
        }

        SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY, response);

        if (copyCookies) {
            CookieUtil.copyCookiesToWebview(context);
        }

        return true;
    }
    
    /**
     * Persist the authentication response so that it may be used by the user session.  Passing
     * null clears the stored response.
     *
     * @param context           The context required to transfer the authentication response to
     *                          encrypted at-rest storage.
     * @param authenticateResult The result to persist.
     */
    public static void setAuthnResponse(final Context context, AuthnResponse authenticateResult) {
        Logger.d(TAG, "setAuthnResponse response = " + authenticateResult);
        // The in-memory response is replaced before encryption. If encryption then throws, memory
        // holds the new value while the file keeps the old one.
        SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY, authenticateResult);
        try {
            if (authenticateResult == null) {
                Logger.d(TAG, "clearing response");
                IonSessionUtils.updateStoredSessionInfo(context, null);
            } else {
                // keep globalId and openId in sync
                User user = authenticateResult.getUser();
                // When both ids are set, globalId wins and overwrites openId.
                if (user != null) {
                    if (user.getGlobalId() != null) {
                        user.setOpenId(user.getGlobalId());
                    } else if (user.getOpenId() != null) {
                        user.setGlobalId(user.getOpenId());
                    }
                }
                // The argument itself is mutated here: its tenant becomes the workflow or selected
                // tenant id, or "" when none is known.
                authenticateResult.setTenant(getTenantId());
                String json = GsonInstrumentation.toJson(gson, authenticateResult);
                Logger.d(TAG, "saving json = " + json);
                byte[] encryptedBytes = IonApplication.getInstance().getEncryption().encrypt(json.getBytes());
                IonSessionUtils.updateStoredSessionInfo(context, encryptedBytes);
            }
        } catch (EncryptionException e) {
            // Unlike decryptAuthnResponse, an encryption failure here is not swallowed.
            throw new RuntimeException("Error persisting authnResponse", e);
        }
    }

    public static void setLogoutBroadcastSessionID(String sessionID) {
        IonAuthnSessionUtils.lastLoggedInSessionID = sessionID;
    }

    public static void setProvisioningWorkflow(ProvisioningWorkflowStatus status) {
        SessionStore.getInstance().put(PROVISION_WORKFLOW_KEY, status);
    }
    
    public static void setShouldShowUnlockMode(String unlockMode, int totalTimeout) {
        AuthnResponse authnResponse = setUnlockMode(getAuthnResponse(), unlockMode, totalTimeout);
        // The application instance serves as the Context for writing the session file.
        setAuthnResponse(IonApplication.getInstance(), authnResponse);
    }

    /**
     * Persist the currently selected tenant.
     *
     * @param tenant The selected tenant
     */
    public static void setTenant(final ProvisionedTenant tenant) {
        Logger.d(TAG, "setTenant = " + tenant);
        SessionStore.getInstance().put(TENANT_KEY, tenant);
    }
    
    public static AuthnResponse setUnlockMode(AuthnResponse authnResponse, String unlockMode, int totalTimeout) {
        // A null response or null mode is returned unchanged and nothing is set.
        if(authnResponse != null && unlockMode != null) {
            authnResponse.setUnlockRestrictionMode(unlockMode);
            if(authnResponse.getUnlockRestrictionMode() == AuthnResponse.UnlockType.durationLimited) {
                // a duration limit below 30 disables unlocking
                if(totalTimeout < 30) {
                    authnResponse.setUnlockRestrictionMode(AuthnResponse.UnlockType.disabled);
                }
            }
        }
        return authnResponse;
    }

    public static boolean shouldShowSSOUnlock() {
        AuthnResponse authnResponse = getAuthnResponse();
        if(authnResponse != null) {
            // Only the disabled mode hides the SSO unlock. Every other mode, and having no
            // response at all, shows it.
            switch (authnResponse.getUnlockRestrictionMode()) {
                case disabled:
                    return false;
            }
        }
        return true;
    }
}
