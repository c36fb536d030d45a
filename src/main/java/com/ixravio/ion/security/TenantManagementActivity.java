/*
 * Shows the provisioned tenants grouped into production and non-production lists, lets the user
 * pick one to log in, and starts provisioning or deprovisioning. onResume reads the current
 * intent's action to choose a path: plain start, a returning join-any attempt, or a return from a
 * cancelled login or deprovision. The resumeFromDeprovision flag and the intent action both carry
 * state from earlier callbacks into the next onResume; refreshTenantList clears the action and may
 * set it again when it forces an auto login. Login results come back through onActivityResult,
 * which completeLogin also calls directly with request code 201. The inner adapter reads a map
 * from group title to tenants that is rebuilt on every refresh.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.security.listeners.IgnoreGroupClickListener;
import app.security.listeners.PreLoginHooksClickListener;
import app.security.listeners.TenantLongClickListener;
import app.security.listeners.TenantSelectClickListener;
import app.security.listeners.TenantRetryLoginClickListener;
import app.security.listeners.ForceLogoutClickListener;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.Checkpoint;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages the displaying of tenants, the choosing of tenants to login and the option of
 * starting the provisioning workflow. Also updates the list of tenants when appropriate.
 */
public class TenantManagementActivity extends IonActivity {
    public static final String TAG = TenantManagementActivity.class.getSimpleName();
    /**
     * Same value as Activity.RESULT_CANCELED (0); completeLogin passes it to onActivityResult when
     * the login did not succeed.
     */
    public static final int RESULT_CANCELED = 0;

    private ExpandableListView expandableListView;
    /**
     * Set to true just before a deprovision request is sent and read by the next onResume, so the
     * screen skips the device-map rebuild and the auth-session check and just redraws the list;
     * initializeTenantScreen resets it.
     */
    private boolean resumeFromDeprovision = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        forceOverflowMenu();
        super.onCreate(savedInstanceState);

        IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "BADGE_SCREEN_DISPLAYED");

        setContentView(R.layout.activity_tenant_management);

        expandableListView = findViewById(R.id.tenantList);
        // The group listener is set once on the view, because refreshTenantList replaces only the
        // adapter on each refresh.
        expandableListView.setOnGroupClickListener(IgnoreGroupClickListener.INSTANCE);
    }

    /**
     * Create options menu.
     *
     * @param menu the options menu
     * @return {@code true} to specify menu be displayed, {@code false} otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tenant_selection_menu, menu);
        // Returns true whatever the superclass returns, so the menu is always shown once inflated.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        if (R.id.menu_item_add_location == item.getItemId()) {
            IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "ADD_TENANT_SELECTED");
            Logger.d(TAG, "onOptionsItemSelected: User clicked the Add Tenant Button in the Action Bar. " +
                    "Beginning Provisioning Workflow.");
            // A fresh ProvisioningWorkflowStatus is stored before the access code screen opens, so
            // that screen starts a new workflow and does not reuse an earlier one.
            IonAuthnSessionUtils.setProvisioningWorkflow(new ProvisioningWorkflowStatus());
            startActivityForResult(new Intent(TenantManagementActivity.this, AccessCodeActivity.class),
                    AccessCodeActivity.RETRIEVE_ACCESS_CODE);
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_item_about_app) {
            startActivity(new Intent(TenantManagementActivity.this, AboutAppActivity.class));
            return true;
        }
        Logger.d(TAG, "onOptionsItemSelected: Menu item click not handled.");
        // Call up to the default behavior
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent matters because onResume branches on
        // getIntent().getAction(); without it, a relaunch would be handled with the old action.
        setIntent(intent);
    }

    /**
     * Handles activity results. A successful result for any request other than login or
     * provisioning deprovisions the current tenant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "onActivityResult request code = " + requestCode +" result code = "+ resultCode);

        // Force-logout results are left out of this branch even when they are OK, so they never
        // trigger a deprovision.
        if (resultCode == Activity.RESULT_OK
                && requestCode != SSOLoginManager.FORCE_LOGOUT_REQUEST_CODE) {
            // 201 is the completed login, 12 the provisioning access code request
            if (requestCode == 201 || requestCode == AccessCodeActivity.RETRIEVE_ACCESS_CODE) {
                Logger.d(TAG, "onActivityResult finishing login activity");
                finish();
            } else {
                final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
                final String userIdFromLogin = data.getStringExtra("LOGIN_USERID");
                dialogs.showProgressDialog();
                // Set before the request starts so that an onResume during or after the network
                // call redraws the list without starting a new auth-session check.
                resumeFromDeprovision = true;
                ProvisioningApiClient.deprovisionTenant(new CernResponseListenerImpl<CernResponse<ProvisioningApiClient.DeprovisioningError>>() {
                    @Override
                    public void onRequestFinished() {
                        String userId;
                        ProvisionedTenant.ProvisionedTenantUser user = tenant.user;
                        // The stored user is preferred for the checkpoint; the LOGIN_USERID extra
                        // is used only when the tenant has no user record.
                        if (user == null) {
                            userId = userIdFromLogin;
                        } else {
                            userId = user.username;
                        }
                        IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this,
                                new Checkpoint("SECURITY_USER_INITIATED_DEPROVISION", null, (String) null), userId);
                        // The session is deleted and the tenant removed from the store before the
                        // list is refreshed, so the refresh no longer shows the removed tenant.
                        IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
                        ProvisionedTenantStore.remove(tenant);
                        TenantManagementActivity.this.refreshTenantList();
                        TenantManagementActivity.this.dialogs.showAcknowledgment(getResources().getString(R.string.tenant_delete_successful), null);
                        TenantManagementActivity.this.dialogs.hideProgressDialog();
                        // When that was the last tenant, the getting-started flow opens instead of
                        // leaving an empty list.
                        if(ProvisionedTenantStore.getAll().isEmpty()){
                            IonAuthnHelper.startGettingStarted(TenantManagementActivity.this);
                        }
                    }
                }, this, tenant.prod, tenant.regionId);
            }
            return;
        }
        Logger.d(TAG, "onActivityResult cancelled or sso disabled");
        // Result code 97 with request 202 starts a deprovisioning login; 97 with any other request
        // closes this screen, and other non-OK results do nothing more.
        if (resultCode == 97) {
            if (requestCode == 202) {
                IonAuthnApplication.getInstance().getAuthenticationManager().deprovisioningLogin(TenantManagementActivity.this);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume called");

        // The tenant screen is set up only when no system message was shown on this resume.
        if(!SystemMessage.displaySystemMessage(this)) {

            Intent startIntent = getIntent();
            String action = null;
            if (startIntent != null) {
                action = startIntent.getAction();
            }
            // A null action means a plain launch, or that refreshTenantList cleared the action,
            // and resumeFromDeprovision picks between a plain list refresh and a full start-up
            // check.
            if (action == null) {
                Logger.d(TAG, "onResume: Called through start activity");
                boolean isDeprovision = resumeFromDeprovision;
                initializeTenantScreen(isDeprovision);
            } else if (action.equalsIgnoreCase("com.ixravio.ion.security.JOINED_ACTION")) {
                Logger.d(TAG, "onResume: JoinAny invoked this activity");
                List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
                resumeFromJoinAnyAttempt(startIntent.getExtras(), tenants);
            } else if (action.equalsIgnoreCase("com.ixravio.ion.security.LOGIN_REQUEST_ACTION")) {
                Logger.d(TAG, "onResume: Called through cancelling login or deprovisioning");
                // A cancelled login or a return from deprovisioning always takes the refresh-only
                // path, so a new auth session is not started automatically.
                boolean isDeprovision = true;
                initializeTenantScreen(isDeprovision);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the home screen is launched as a new task, so back
        // leaves the app rather than going to an earlier screen here.
        super.onBackPressed();
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * returns a hash map for tenants in the expandable list view, current one for ION is prod versus non prod
     */
    private HashMap<String, List<ProvisionedTenant>> loadTenants() {
        // Only non-empty groups are added, so the map holds zero, one or two titles. The adapter
        // takes the group order from this HashMap's key iteration, which this code does not fix.
        HashMap<String, List<ProvisionedTenant>> groups = new HashMap<>();
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
        List<ProvisionedTenant> prodTenants = ProvisionedTenantStore.filterTenants(tenants, true);
        if (!prodTenants.isEmpty()) {
            groups.put(getString(R.string.tenant_production), prodTenants);
        }

        List<ProvisionedTenant> nonProdTenants = ProvisionedTenantStore.filterTenants(tenants, false);
        if (!nonProdTenants.isEmpty()) {
            groups.put(getString(R.string.tenant_nonproduction), nonProdTenants);
        }
        return groups;
    }

    /**
     * refreshes data in the badge list
     */
    private void refreshTenantList() {
        // The action is cleared first so that the next onResume takes the plain-start path, unless
        // the auto-login branch below sets it again.
        getIntent().setAction(null);
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
        // With auto login on and exactly one tenant, the list is skipped: that tenant is made
        // current, and LOGIN_REQUEST_ACTION is set so that returning from the login screen only
        // refreshes.
        if (IonAuthnHelper.attemptAutoLogin && tenants.size() == 1) {
            Logger.d(TAG ,"refreshTenantList forcing login to the single provision");
            IonAuthnSessionUtils.setTenant(tenants.get(0));
            getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
            IonAuthnApplication.getInstance().getAuthenticationManager().forceLogin(this, null, false);
        } else {
            Logger.d(TAG ,"refreshTenantList loading multiple badges");
            HashMap<String, List<ProvisionedTenant>> groups = loadTenants();
            // A new adapter is built on every refresh from a freshly loaded map, so the adapter
            // never holds a stale list.
            TenantListAdapter adapter = new TenantListAdapter(this, groups);
            expandableListView.setAdapter(adapter);
            expandableListView.clearChoices();

            // Expands every group, 0 up to the group count minus 1, so all tenants show without a
            // tap; with two groups, i runs 0 and 1.
            for (int i = 0; i < groups.keySet().size(); i++) {
                expandableListView.expandGroup(i);
            }

            expandableListView.setVisibility(View.VISIBLE);
        }
        // Runs in both branches, closing any progress dialog opened by a deprovision or an
        // auth-session check.
        getDialogs().hideProgressDialog();
    }

    /**
     * isNewProvision is true after a deprovision or a login request. It skips the device-map
     * rebuild and the auth-session check and goes straight to the list; with no tenants the screen
     * closes.
     */
    private void initializeTenantScreen(boolean isNewProvision) {
        if (ZenvovoManager.isZenvovoSupported()
                && ! ZenvovoManager.getInstance().isImdaConnected()) {
            // Restart the Zenvovo connection if it is not connected
            ZenvovoManager.getInstance().restartConnection(IonAuthnApplication.getInstance());
        }
        // The device map is rebuilt only when isBeforeR reports false and this is not a resume
        // after a deprovision or a login request.
        if (!DeviceStorageUtil.isBeforeR() && !isNewProvision) {
            // Rebuild the device map through async discovery unless resuming after a deprovision
            // or a login request
            DeviceStorageUtil.getInstance()
                    .rebuildDeviceMapThroughDiscoveryAsync(null, false);
        }
        // Cleared before anything else, so the flag affects only one resume.
        resumeFromDeprovision = false;
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
        if(!tenants.isEmpty()) {
            if(isNewProvision) {
                refreshTenantList();
            } else {
                // When initializeAuthSession returns true, the list is hidden and a progress
                // dialog is shown while that session work continues; when it returns false, the
                // list is drawn at once.
                if(IonAuthnApplication.getInstance().getAuthenticationManager().initializeAuthSession(this)) {
                    expandableListView.setVisibility(View.GONE);
                    getDialogs().showProgressDialog();
                } else {
                    refreshTenantList();
                }
            }
        } else {
            finish();
        }
    }

    private void resumeFromJoinAnyAttempt(Bundle data, List<ProvisionedTenant> tenants) {
        // mark the SSO sync as completed regardless of success
        SSOAuthnStateTracker.synchCompleted();
        // With no extras there is nothing to match, so the normal list is shown.
        if (data == null) {
            refreshTenantList();
        } else {
            // The first lookup needs tenantId, idsp and principalUri to match; the second drops
            // principalUri, so a tenant with the same id and idsp but a different principal is
            // still joined.
            ProvisionedTenant tenant = ProvisionedTenantStore.findTenant(data.getString("tenantId"),
                    data.getString("idsp"), data.getString("principalUri"), tenants);
            if (tenant == null) {
                //perform closest match if principalUri credentials didn't match
                tenant = ProvisionedTenantStore.findTenant(data.getString("tenantId"),
                        data.getString("idsp"), null, tenants);
                if (tenant != null) {
                    joinSession(data, tenant, null);
                } else { //if no match found above, then bring up the badge screen
                    Logger.d(TAG, "onResume: An unsuccessful join any attempt");

                    // Auto login is turned off before it is tried, so a failed join any can force
                    // a login to the single tenant only once; other cases fall back to the list.
                    if (IonAuthnHelper.attemptAutoLogin && tenants.size() == 1) {
                        IonAuthnHelper.attemptAutoLogin = false;
                        IonAuthnSessionUtils.setTenant(tenants.get(0));
                        getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
                        IonAuthnApplication.getInstance().getAuthenticationManager().forceLogin(this, null, false);
                    } else {
                        refreshTenantList();
                    }
                }
            } else {
                joinSession(data, tenant, null);
            }
        }
    }

    private void showLoginErrorDialog(VolleyError error) {
        CernVolley.logVolleyError("error after logging in", error);
        // Retry and force-logout listeners are built against this activity and handed to the
        // Volley error dialog as its two choices.
        TenantRetryLoginClickListener retry = new TenantRetryLoginClickListener(this);
        ForceLogoutClickListener cancel = new ForceLogoutClickListener(this);
        getDialogs().showVolleyErrorWithLogoutOption(error, cancel, retry);
    }

    public void completeLogin(String authnCode, final ProvisionedTenant tenantToComplete) {
        // The anonymous listener records success in its own field. onRequestFinished then reports
        // the outcome through onActivityResult with request code 201, which closes the screen on
        // success.
        boolean loginSuccess = SSOLoginManager.completeLogin(this, new CernResponseListenerImpl<CernResponse<SSOAuthnResponse>>() {
            private boolean success = false;
            @Override
            public void onResponse(final CernResponse<SSOAuthnResponse> response) {
                IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "LOGIN_COMPLETE");
                final AuthnResponse authnResponse = response.data.toAuthnResponse();
                authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                authnResponse.setIsSSOSession(true);
                IonAuthnSessionUtils.setAuthnResponse(TenantManagementActivity.this, authnResponse);
                final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
                // Both the session's tenant and the tenant passed in must be present. If either is
                // null, the login is only logged as an invalid flow and success stays false, so
                // onRequestFinished reports RESULT_CANCELED.
                if (tenant != null && tenantToComplete!=null) {
                    allowInsecureWindowCapability = authnResponse.getCapabilities().screenCaptureEnabled();
                    try {
                        // A failed store update is only logged, so the login still completes with
                        // the tenant's stored record unchanged.
                        ProvisionedTenantStore.update(tenantToComplete.tenantId, tenantToComplete.idsp,
                                tenantToComplete.isSharedTenant(), authnResponse, TenantManagementActivity.this);
                    } catch (IOException ex) {
                        Logger.w(TAG, "During provisioning update: " + ex.getMessage());
                    }
                    // Cookies are copied after the authn response is stored, so web views share
                    // the new session.
                    CookieUtil.copyCookiesToWebview(TenantManagementActivity.this);
                    SSOLoginManager.setCompleteLoginStatus(authnResponse);
                    IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "USER_LOGIN_SUCCESSFUL");
                    success = true;
                    SSOAuthnStateTracker.track(true);
                    if (ZenvovoManager.isZenvovoSupported()) {
                        ZenvovoManager.shouldResync(TenantManagementActivity.this,authnResponse.getUser());
                    }
                } else {
                    IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "INVALID_AUTHN_FLOW");
                    Logger.d(TAG, String.format("tenant is null with authnResponse %s \nAborting login to prevent downstream errors",
                            authnResponse.toString()));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "USER_LOGIN_FAILED");
                showLoginErrorDialog(error);
            }

            @Override
            public void onRequestFinished() {
                // getIntent() is passed as the data. For request 201 only the result code matters:
                // OK closes the screen, and RESULT_CANCELED (0) leaves it open because it is not
                // 97.
                onActivityResult(201, success ? Activity.RESULT_OK : RESULT_CANCELED, getIntent());
            }
        }, authnCode);

        // When completeLogin returns false, the intent is cleared and the activity recreated,
        // which restarts the onResume flow for this screen.
        if (!loginSuccess) {
            setIntent(null);
            recreate();
        }
    }

    /**
     * Joins the authn session of the provided tenant.
     *
     * @param data      extras describing the session to join
     * @param tenant    the tenant to log in with
     * @param postLogin run after login, may be null
     */
    public void joinSession(Bundle data, ProvisionedTenant tenant, Runnable postLogin) {
        // Uses the application context for the four-argument overload.
        joinSession(data, tenant, postLogin, IonAuthnApplication.getInstance().getApplicationContext());
    }

    public void joinSession(Bundle data, ProvisionedTenant tenant, Runnable postLogin, Context context) {
        // backgroundLogoutOccurred is cleared before the state check, so it is reset even when the
        // join is refused.
        IonAuthnApplication.backgroundLogoutOccurred = false;
        // Joining while already logged in is logged as an invalid flow and ends this screen
        // without changing the session.
        if (IonAuthnApplication.getInstance().getAuthenticationManager().getAuthnState() == AuthnState.LOGGED_IN) {
            IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "INVALID_AUTHN_FLOW", "JOIN_SESSION");
            finish();
        } else {
            IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "BADGE_SELECTED");
            Logger.d(TAG, "Join any session found tenant: " + tenant);
            IonAuthnSessionUtils.setTenant(tenant);
            // The previous authn response is cleared and the request queue invalidated, so no
            // earlier session data or queued request carries over to the new tenant.
            IonAuthnSessionUtils.setAuthnResponse(this, null);
            IonAuthnApplication.getInstance().invalidateRequestQueue();
            // The login continues only through the PreLoginHooksClickListener passed to the
            // version check, which receives the join extras, the tenant and postLogin.
            VersionChecker.checkVersion(TenantManagementActivity.this, new PreLoginHooksClickListener(this, data, tenant, postLogin));
        }
    }

    /**
     * Render a custom Expandable ListView of the provisioned tenants in this activity.
     *
     */
    public class TenantListAdapter extends BaseExpandableListAdapter {
        public static final int DEFAULT_INDEX = 0;
        private final Context context;
        /**
         * Group titles are copied into a list in the map's key order, giving each title a position
         * index; tenants stays keyed by title.
         */
        private final List<String> groups;
        private final HashMap<String, List<ProvisionedTenant>> tenants;
        /**
         * Exposes the outer activity to the click listeners built in getChildView.
         */
        public final TenantManagementActivity activity = TenantManagementActivity.this;

        public TenantListAdapter(Context context, HashMap<String, List<ProvisionedTenant>> groups) {
            this.context = context;
            this.groups = new ArrayList<>(groups.keySet());
            this.tenants = groups;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // The group index is bounds-checked, but the child index goes straight to List.get, so
            // callers must pass a position below getChildrenCount.
            if (groupPosition < groups.size()) {
                String key = groups.get(groupPosition);
                if (key != null) {
                    List<ProvisionedTenant> children = tenants.get(key);
                    if (children != null) {
                        return children.get(childPosititon);
                    }
                }
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child and group ids are plain positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View
        getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            final ProvisionedTenant tenant = (ProvisionedTenant) getChild(groupPosition, childPosition);
            // Returns null when getChild finds no tenant for the positions.
            if (tenant == null) {
                return null;
            }

            Logger.d(TAG, "BadgeAdapter.getView() for tenant: " + tenant);

            // A recycled view is reused; only a null view is inflated, without attaching it to the
            // parent.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) TenantManagementActivity.this.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    view = inflater.inflate(R.layout.tenant_selection_view,
                            parent, false);
                }
            }

            if (view != null) {
                // Listeners are created on every bind, so a recycled row always acts on the tenant
                // it now shows.
                view.setOnClickListener(new TenantSelectClickListener(TenantListAdapter.this, tenant));
                view.setOnLongClickListener(new TenantLongClickListener(TenantListAdapter.this, tenant, view));

                FrameLayout tenantIconFrame = view.findViewById(R.id.imageFrame);
                ImageView tenantSharedIcon = view.findViewById(R.id.sharedTenantImage);
                TextView tenantInitial = view.findViewById(R.id.tenantInitial);
                TextView tenantDomainNamePretty = view.findViewById(R.id.tenant_domain_name_pretty);
                TextView tenantName = view.findViewById(R.id.tenant_name);
                TextView tenantDomainNameFull = view.findViewById(R.id.tenant_domain_name_full);
                TextView tenantIdspDescription = view.findViewById(R.id.tenant_idsp_description);

                // Shared tenants show the shared icon and a fixed name. Other tenants show the
                // first character of tenantDisplay and the user's full name, so for them
                // tenantDisplay must be non-empty and user non-null.
                if (tenant.isSharedTenant()) {
                    tenantSharedIcon.setVisibility(View.VISIBLE);
                    tenantInitial.setVisibility(View.GONE);
                    tenantName.setText(getResources().getString(R.string.tenant_name_shared));
                } else {
                    tenantSharedIcon.setVisibility(View.GONE);
                    tenantInitial.setVisibility(View.VISIBLE);
                    tenantInitial.setText(tenant.tenantDisplay.substring(0, 1));
                    tenantName.setVisibility(View.VISIBLE);
                    tenantName.setText(tenant.user.fullName);
                }

                // The identity provider description shows only when idsp is set and differs from
                // tenantId; for example, idsp equal to tenantId hides it.
                if (tenant.idsp != null && !tenant.idsp.equals(tenant.tenantId)) {
                    tenantIdspDescription.setText(tenant.idspDescription);
                    tenantIdspDescription.setVisibility(View.VISIBLE);
                } else {
                    tenantIdspDescription.setVisibility(View.GONE);
                }

                tenantIconFrame.setBackgroundColor(tenant.tenantColor);
                tenantDomainNamePretty.setText(tenant.tenantDisplay);
                tenantDomainNameFull.setText(tenant.tenantDomain);

                view.setClickable(true);
                view.setLongClickable(true);
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            HashMap<String, List<ProvisionedTenant>> children = this.tenants;
            // Bounds are checked against the map's size, which matches the groups list because
            // both come from the same map.
            if (children != null && groupPosition < children.size()) {
                String key = groups.get(groupPosition);
                if (key != null) {
                    List<ProvisionedTenant> access = tenants.get(key);
                    if (access != null) {
                        return access.size();
                    }
                }
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            // With fewer than two groups, an empty FrameLayout replaces the header, so a single
            // production or non-production list shows no title.
            if (getGroupCount() < 2) {
                return new FrameLayout(context);
            }
            String groupName = (String) getGroup(groupPosition);
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    view = inflater.inflate(R.layout.tenant_group,
                            parent, false);
                }
            }

            if (view != null) {
                TextView groupNameView = view.findViewById(R.id.prodBanner);
                // Passing a null typeface with BOLD uses the default typeface in bold.
                groupNameView.setTypeface(null, Typeface.BOLD);
                groupNameView.setText(groupName);
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // False because ids are positions, which change when the adapter is rebuilt.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every tenant row is selectable.
            return true;
        }
    }
}
