/*
 * Shows a single logout confirmation dialog and keeps it in a static field so other code can read
 * or dismiss it. The remind switch starts checked, and the logout and cancel buttons wrap the
 * caller's listeners.
 */
package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.security.listeners.ChainedDismissClickListener;
import app.security.listeners.RemindLogoutCheckedListener;
import app.security.listeners.SsoLogoutDismissClickListener;

public final class SSOLogoutActionDialog {
    /**
     * Dialog from the latest show call, or null after dismissLogoutAlertDialog. Each show
     * overwrites it.
     */
    public static AlertDialog alertDialog;

    private SSOLogoutActionDialog() {
    }

    /**
     * Does nothing when no dialog is held; otherwise dismisses it and clears the field.
     */
    public static void dismissLogoutAlertDialog() {
        AlertDialog dialog = alertDialog;
        if (dialog != null) {
            dialog.dismiss();
            alertDialog = null;
        }
    }

    public static AlertDialog getLogoutAlertDialog() {
        return alertDialog;
    }

    /**
     * Shows the dialog with null listeners for both buttons.
     */
    public static void showLogoutAlertDialog(Context context) {
        showLogoutAlertDialog(context, null, null);
    }

    @SuppressLint({"InflateParams"})
    public static void showLogoutAlertDialog(Context context, View.OnClickListener clickListenerLogout, View.OnClickListener clickListenerCancel) {
        // Inflated with no parent view, which is why the InflateParams lint warning is suppressed.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_logout_action_inter, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(view);
        alertDialog = dialogBuilder.create();
        SwitchCompat remindSwitch = view.findViewById(R.id.logout_remind_switch);
        remindSwitch.setChecked(true);
        remindSwitch.setOnCheckedChangeListener(new RemindLogoutCheckedListener(context));
        Button logoutButton = view.findViewById(R.id.logout_continue_button);
        logoutButton.setOnClickListener(new ChainedDismissClickListener(clickListenerLogout));
        Button cancelButton = view.findViewById(R.id.logout_cancel_button);
        cancelButton.setOnClickListener(new SsoLogoutDismissClickListener(clickListenerCancel));
        alertDialog.show();
    }
}
