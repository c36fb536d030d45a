package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.security.listeners.GetStartedClickListener;

import com.ixravio.ion.log.Logger;

/**
 * First-run screen, shown while the device has no provisioned tenant. Its button starts the
 * provisioning workflow on the access code screen (request code 12); a successful provisioning is
 * passed back to the screen that started this one.
 */
public class GettingStartedActivity extends IonActivity {
    private static final String TAG = GettingStartedActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getting_started);
        findViewById(R.id.btnGetStarted).setOnClickListener(new GetStartedClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A device whose last tenant was deprovisioned (419) lands here: the pending message says why.
        SystemMessage.displaySystemMessage(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityResult request code = " + requestCode + " result code = " + resultCode);
        // A provisioned device needs this screen no more. Otherwise it stays for another try.
        if (requestCode == AccessCodeActivity.RETRIEVE_ACCESS_CODE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The screens under this one would only send the user back here, so back leaves for the
        // home screen, as on the badge screen.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
}
