package com.ixravio.ion.security;

import android.os.Bundle;

/**
 * Opened by "I don't have a code" on the access code screen: tells the user how to get an access
 * code. Back returns to the access code screen.
 */
public class AccessRequestActivity extends IonActivity {
    private static final String TAG = AccessRequestActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_request);
        setTitle(R.string.access_request_title);
    }
}
