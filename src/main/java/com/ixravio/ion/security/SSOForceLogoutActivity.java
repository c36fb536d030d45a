/*
 * Serves as both the start and the return point of a force logout. An intent with a "baseUrl"
 * extra starts SSOLoginManager.forceLogout; an intent without one is treated as the returning
 * outcome, read from the "success" extra, logged as a checkpoint and passed back as the activity
 * result before the activity finishes. onNewIntent stores the latest intent so that onResume reads
 * the returned extras.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointLogger;

/**
 * Starts a force logout and reports its outcome as the activity result.
 */
public class SSOForceLogoutActivity extends IonActivity {

    private static final String SUCCESS_EXTRA = "success";
    private static final String TAG = SSOForceLogoutActivity.class.getSimpleName();


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();

        Intent intent = getIntent();
        // With no intent or no extras, the activity stays open and does nothing.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String baseUri = bundle.getString("baseUrl");
                if (baseUri != null) {
                    Logger.d(TAG, "onResume:Starting force logout");
                    SSOLoginManager.forceLogout(this, baseUri);
                } else {
                    Logger.d(TAG, "onResume:Force logout returns");
                    int returnCode = SSOLoginManager.FORCE_LOGOUT_RESULT_FAILURE;
                    // getBoolean() returns false when the extra is absent, so a missing flag
                    // yields a failure.
                    if (bundle.getBoolean(SUCCESS_EXTRA)) {
                        returnCode = SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS;
                        CheckpointLogger.logEvent(this, "Force Logout Succeeded");
                    } else {
                        CheckpointLogger.logEvent(this, "Force Logout Failed");
                    }
                    setResult(returnCode);
                    finish();
                }
            }
        }
    }
}
