package com.ixravio.ion.security;

import static org.junit.Assert.assertFalse;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.testing.AppTest;

import org.junit.Test;

/**
 * Error dialogs asked of a controller whose screen is already gone are built and returned, not shown.
 */
public class DialogControllerTest extends AppTest {

    @Test
    public void errorsForAScreenThatIsGoneAreNotShown() {
        DialogController dialogs = new DialogController(null);   // what the weak reference holds once the screen is collected
        AlertDialog single = dialogs.showError("Title", "Message", "OK", null);
        AlertDialog threeButtons = dialogs.showSessionReset(null);
        assertFalse(single.isShowing() || threeButtons.isShowing());
    }
}
