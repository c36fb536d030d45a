package com.ixravio.ion.security;

import android.os.Bundle;
import android.widget.TextView;

import app.security.listeners.LogoutClickListener;

import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

/**
 * The signed-in home screen: shows who is signed in and offers a logout button.
 */
public class HomeActivity extends IonAuthnActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.btnLogout).setOnClickListener(new LogoutClickListener(this));
    }

    @Override
    public void onAuthnResume() {
        super.onAuthnResume();
        // The user is known only once the session is authenticated.
        User user = IonAuthnSessionUtils.getUser();
        TextView userView = findViewById(R.id.home_user);
        if (user != null && user.getUsername() != null) {
            userView.setText(getString(R.string.home_signed_in_as, user.getUsername()));
        } else {
            userView.setText(R.string.home_signed_in);
        }
    }
}
