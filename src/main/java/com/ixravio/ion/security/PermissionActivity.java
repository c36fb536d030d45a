package com.ixravio.ion.security;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.PermissionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prompt the user for required permissions
 */
public class PermissionActivity extends IonActivity {
    private static final String TAG = PermissionActivity.class.getSimpleName();
    private static final String SAVE_BUTTON_STATE_KEY = "buttonStateKey";
    private static final String ANDROID_PACKAGE_PARAM_KEY = "package";
    private boolean mSettingsClicked;
    private transient ViewHolder mViewHolder;

    /**
     * Maps each permission to its group name. The group supplies the label and icon shown when
     * that permission is denied.
     */
    public static final HashMap<String, String> permissionGroups = new HashMap<String, String>() {{
        put(Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);
        put(Manifest.permission.WRITE_CONTACTS, Manifest.permission_group.CONTACTS);
        put(Manifest.permission.READ_CALENDAR, Manifest.permission_group.CALENDAR);
        put(Manifest.permission.WRITE_CALENDAR, Manifest.permission_group.CALENDAR);
        put(Manifest.permission.SEND_SMS, Manifest.permission_group.SMS);
        put(Manifest.permission.RECEIVE_SMS, Manifest.permission_group.SMS);
        put(Manifest.permission.READ_SMS, Manifest.permission_group.SMS);
        put(Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission_group.SMS);
        put(Manifest.permission.RECEIVE_MMS, Manifest.permission_group.SMS);
        put("android.permission.READ_CELL_BROADCASTS", Manifest.permission_group.SMS);
        put(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
        put(Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission_group.STORAGE);
        put(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION);
        put(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission_group.LOCATION);
        put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission_group.LOCATION);
        put(Manifest.permission.READ_CALL_LOG, Manifest.permission_group.CALL_LOG);
        put(Manifest.permission.WRITE_CALL_LOG, Manifest.permission_group.CALL_LOG);
        put(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission_group.CALL_LOG);
        put(Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE);
        put(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission_group.PHONE);
        put(Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
        put(Manifest.permission.ADD_VOICEMAIL, Manifest.permission_group.PHONE);
        put(Manifest.permission.USE_SIP, Manifest.permission_group.PHONE);
        put(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission_group.PHONE);
        put(Manifest.permission.ACCEPT_HANDOVER, Manifest.permission_group.PHONE);
        put(Manifest.permission.RECORD_AUDIO, Manifest.permission_group.MICROPHONE);
        put(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission_group.ACTIVITY_RECOGNITION);
        put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);
        put(Manifest.permission.BODY_SENSORS, Manifest.permission_group.SENSORS);
        put(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CONTACTS);
    }};

    /**
     * Checks whether the permissions of the app have been granted
     * @param context The current activity.
     */
    public static void checkPermissions(Activity context) {
        // There are three outcomes: close this screen, ask the system again, or open this screen
        // from another activity.
        final List<String> notGrantedPermissions = PermissionUtils.checkForPermissions(context);

        // If there are no not granted permissions then everything is good to go.
        if (notGrantedPermissions.isEmpty()) {
            if (context instanceof PermissionActivity) {
                // Another activity with everything granted simply carries on. This screen closes
                // itself.
                context.finish();
            }
            return;
        }

        // If the current activity IS the permission activity, proceed; otherwise launch the permission activity.
        if (context instanceof PermissionActivity) {
            // The system's answer arrives in onRequestPermissionsResult, which builds the list of
            // denied groups.
            PermissionUtils.requestPermissions(context, notGrantedPermissions.toArray(new String[0]));
        } else {
            Logger.i(TAG, "All permissions not granted, forwarding to the permission activity");
            startPermissionScreen(context);
        }
    }

    /**
     * If found, load in and return a {@link PermissionGroupInfo} object for a specific permission name.
     * @param packageManager The {@link PackageManager} of the {@link Context}.
     * @param permissionName The {@link String} representation of the permission to retrieve.
     * @return The {@link PermissionGroupInfo} of the permission name.
     */
    private static PermissionGroupInfo getPermissionGroupInfo(PackageManager packageManager, String permissionName)
            throws PackageManager.NameNotFoundException {
        //Get the permission group as a String of the permission
        String permissionGroup = permissionGroups.get(permissionName);
        // If the permission cannot be found, fetch the default permissions.
        if(permissionGroup == null) {
            permissionGroup = "";
        }
        // Get the PermissionInfo obj
        return packageManager.getPermissionGroupInfo(permissionGroup, PackageManager.GET_META_DATA);
    }

    /**
     * Start the activity to display a summary of the required permissions
     */
    private static void startPermissionScreen(final Context context) {
        Logger.d(TAG, "startPermissionScreen");

        Intent intent = new Intent(context, PermissionActivity.class);
        // SINGLE_TOP reuses an instance already on top instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_screen);
        // ViewHolder throws if any of its five views is missing, so the layout must contain all of
        // them.
        mViewHolder = new ViewHolder(findViewById(android.R.id.content));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.permissions_title);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final PackageManager packageManager = getPackageManager();
        final Map<String, Integer> groupNameToIconId = new HashMap<>();

        // permissions and grantResults are parallel arrays. An empty result leaves the map empty,
        // and the screen then finishes.
        for (int index = 0; index < permissions.length; index++) {
            // If a permission was not granted
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                try {
                    //Check the permission info
                    packageManager.getPermissionInfo(permissions[index], PackageManager.GET_META_DATA);
                    final PermissionGroupInfo permissionGroupInfo = getPermissionGroupInfo(packageManager, permissions[index]);

                    // Keyed by group label, so several denied permissions in one group give a
                    // single row. For example, READ_CONTACTS and WRITE_CONTACTS both denied give
                    // one row.
                    groupNameToIconId.put((String) permissionGroupInfo.loadLabel(packageManager), permissionGroupInfo.icon);
                } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                    // If the permission group name couldn't be found or there was some sort of error retrieving information about
                    // the permission group nothing should be added to the ui.
                    Logger.d(TAG, "Permission name was not found or an error occurred retrieving the permission or group");
                }
            }
        }

        // If none of the resolved Permission Groups were denied then remove the ui stuff from the view.
        if(groupNameToIconId.isEmpty()) {
            // This branch also covers denied permissions whose group could not be resolved, since
            // nothing was added for them.
            mViewHolder.permissionContainer.setVisibility(View.GONE);
            mViewHolder.settingsButton.setVisibility(View.GONE);
            finish();
        } else {
            // At least one permission group was denied so add the permission group's as a line item to the list,
            // then present the explanation text with the permissions application name.
            mViewHolder.permissionList.removeAllViews();
            // HashMap order is unspecified, so rows do not follow the request order.
            for (Map.Entry<String, Integer> item : groupNameToIconId.entrySet()) {
                final TextView textView = new TextView(this);
                final Drawable icon = getDrawable(item.getValue());
                // A null icon is left untinted and the row shows text only.
                if(icon != null) {
                    icon.setTint(ContextCompat.getColor(this, R.color.ContentActive));
                }
                //Set the drawable
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                //Set the drawable padding
                textView.setCompoundDrawablePadding(16);
                //Set the text to be in the center
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setText(item.getKey());

                mViewHolder.permissionList.addView(textView);
            }

            // The count selects the plural form and is also passed after the app label. For
            // example, two denied groups give the "other" form with 2.
            String explanationString = getResources().getQuantityString(R.plurals.permissions_explanation, groupNameToIconId.size(), packageManager.getApplicationLabel(getApplicationInfo()), groupNameToIconId.size());

            mViewHolder.permissionExplanation.setText(explanationString);
            mViewHolder.permissionContainer.setVisibility(View.VISIBLE);
            mViewHolder.settingsButton.setVisibility(View.VISIBLE);
            // Sends the user to this app's page in system settings. The "package" scheme plus the
            // package name selects the app.
            mViewHolder.settingsButton.setOnClickListener(view -> {
                mSettingsClicked = true;
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            });
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the flag written under the same key in onSaveInstanceState.
        mSettingsClicked = savedInstanceState.getBoolean(SAVE_BUTTON_STATE_KEY);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keeps the settings-click flag across activity recreation.
        outState.putBoolean(SAVE_BUTTON_STATE_KEY, mSettingsClicked);
        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up the permission-screen views once and fails fast if the layout lacks any of them.
     */
    public static class ViewHolder {
        public FrameLayout permissionContainer;
        public TextView permissionHeader;
        public LinearLayout permissionList;
        public TextView permissionExplanation;
        public Button settingsButton;

        public ViewHolder(View parent) {
            permissionContainer = parent.findViewById(R.id.permission_container);
            permissionHeader = parent.findViewById(R.id.permissionHeader);
            permissionList = parent.findViewById(R.id.permissionList);
            permissionExplanation = parent.findViewById(R.id.permissionExplanation);
            settingsButton = parent.findViewById(R.id.settingsButton);

            if (permissionContainer == null || permissionHeader == null || permissionList == null || permissionExplanation == null || settingsButton == null) {
                throw new IllegalArgumentException("Not all views could be found");
            }
        }
    }
}
