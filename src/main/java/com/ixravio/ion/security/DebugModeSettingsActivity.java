package com.ixravio.ion.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixravio.ion.log.Logger;

/**
 * Debug settings screen, opened from the launcher shortcut that debug builds create. The settings
 * live in the default shared preferences; IonAuthnApplication reads them through the static
 * methods when it sets up (so most changes take effect at the next start).
 */
public class DebugModeSettingsActivity extends IonActivity {
    private static final String TAG = DebugModeSettingsActivity.class.getSimpleName();

    public static final String BASE_URL_KEY = "base_url_key";
    public static final String LOG_ADB_KEY = "log_adb_key";
    public static final String CHECKPOINTS_KEY = "checkpoints_key";
    public static final String ERROR_REPORTING_KEY = "error_reporting_key";
    public static final String MOCK_MODE_KEY = "mock_mode_key";
    public static final String RECORD_TRANSACTIONS_KEY = "record_transactions_key";
    public static final String NETWORK_DELAY_KEY = "network_delay_key";
    /** Read by IonAuthnApplication for the directory of recorded traffic (default IxravioTraffic). */
    public static final String TRANSACTIONS_DIRECTORY_KEY = "transactions_directory_key";
    private static final String DEFAULT_TRANSACTIONS_DIRECTORY = "IxravioTraffic";

    private EditText baseUrlField;
    private CompoundButton logAdbSwitch;
    private CompoundButton checkpointsSwitch;
    private CompoundButton errorReportingSwitch;
    private CompoundButton mockModeSwitch;
    private CompoundButton recordTransactionsSwitch;
    private EditText transactionsDirectoryField;
    private EditText networkDelayField;

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return true when network traffic is to be recorded (default false)
     */
    public static boolean recordTransactions(Context context) {
        return getPreferences(context).getBoolean(RECORD_TRANSACTIONS_KEY, false);
    }

    /**
     * @return the simulated network delay in milliseconds (default 0)
     */
    public static long getNetworkDelay(Context context) {
        return getPreferences(context).getLong(NETWORK_DELAY_KEY, 0L);
    }

    /**
     * @return true when requests are answered from recorded traffic (default false)
     */
    public static boolean isMockMode(Context context) {
        return getPreferences(context).getBoolean(MOCK_MODE_KEY, false);
    }

    /**
     * @return true when checkpoints are sent (default true)
     */
    public static boolean isCheckpointsEnabled(Context context) {
        return getPreferences(context).getBoolean(CHECKPOINTS_KEY, true);
    }

    /**
     * @return true when error reports are sent (default true)
     */
    public static boolean isErrorReportingEnabled(Context context) {
        return getPreferences(context).getBoolean(ERROR_REPORTING_KEY, true);
    }

    /**
     * @return the custom base URL, or null when none is set
     */
    public static String getConfiguredBaseUrl(Context context) {
        final String baseUrl = getPreferences(context).getString(BASE_URL_KEY, null);
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return null;
        }
        return baseUrl.trim();
    }

    /**
     * Turns logging to ADB on or off as set (default off).
     */
    public static void configureLogADB(Context context) {
        Logger.setLogADB(getPreferences(context).getBoolean(LOG_ADB_KEY, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_mode_settings);
        setTitle(R.string.debug_settings_title);

        baseUrlField = findViewById(R.id.debug_base_url);
        logAdbSwitch = findViewById(R.id.debug_log_adb);
        checkpointsSwitch = findViewById(R.id.debug_checkpoints);
        errorReportingSwitch = findViewById(R.id.debug_error_reporting);
        mockModeSwitch = findViewById(R.id.debug_mock_mode);
        recordTransactionsSwitch = findViewById(R.id.debug_record_transactions);
        transactionsDirectoryField = findViewById(R.id.debug_transactions_directory);
        networkDelayField = findViewById(R.id.debug_network_delay);

        final SharedPreferences preferences = getPreferences(this);
        final String baseUrl = getConfiguredBaseUrl(this);
        baseUrlField.setText(baseUrl == null ? "" : baseUrl);
        logAdbSwitch.setChecked(preferences.getBoolean(LOG_ADB_KEY, false));
        checkpointsSwitch.setChecked(isCheckpointsEnabled(this));
        errorReportingSwitch.setChecked(isErrorReportingEnabled(this));
        mockModeSwitch.setChecked(isMockMode(this));
        recordTransactionsSwitch.setChecked(recordTransactions(this));
        transactionsDirectoryField.setText(preferences.getString(TRANSACTIONS_DIRECTORY_KEY, DEFAULT_TRANSACTIONS_DIRECTORY));
        networkDelayField.setText(String.valueOf(getNetworkDelay(this)));
    }

    /**
     * Saves what the screen shows whenever it is left.
     */
    @Override
    public void onPause() {
        super.onPause();

        long networkDelay = 0L;
        final String delayText = networkDelayField.getText().toString().trim();
        if (!delayText.isEmpty()) {
            try {
                networkDelay = Long.parseLong(delayText);
            } catch (NumberFormatException e) {
                Logger.w(TAG, "Network delay is not a number: " + delayText);
            }
        }

        String directory = transactionsDirectoryField.getText().toString().trim();
        if (directory.isEmpty()) {
            directory = DEFAULT_TRANSACTIONS_DIRECTORY;
        }

        getPreferences(this).edit()
                .putString(BASE_URL_KEY, baseUrlField.getText().toString().trim())
                .putBoolean(LOG_ADB_KEY, logAdbSwitch.isChecked())
                .putBoolean(CHECKPOINTS_KEY, checkpointsSwitch.isChecked())
                .putBoolean(ERROR_REPORTING_KEY, errorReportingSwitch.isChecked())
                .putBoolean(MOCK_MODE_KEY, mockModeSwitch.isChecked())
                .putBoolean(RECORD_TRANSACTIONS_KEY, recordTransactionsSwitch.isChecked())
                .putString(TRANSACTIONS_DIRECTORY_KEY, directory)
                .putLong(NETWORK_DELAY_KEY, networkDelay)
                .apply();

        // Logging follows the switch at once; the other settings are read at the next start.
        configureLogADB(this);
    }
}
