package com.ixravio.ion.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * The AppCompat dialog used for the framework's modal and full-screen dialogs.
 */
public class IonDialog extends AppCompatDialog {

    public IonDialog(Context context) {
        super(context);
    }

    public IonDialog(Context context, int theme) {
        super(context, theme);
    }
}
