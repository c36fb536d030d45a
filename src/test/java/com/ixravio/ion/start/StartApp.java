package com.ixravio.ion.start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.testing.AppDriver;
import com.ixravio.ion.testing.Browser;
import com.ixravio.ion.testing.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import standin.SignInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the sign-in server stand-in, then the app under Robolectric through its manifest (the real
 * IonAuthnApplication, the launcher intent). Prints each screen's title and texts and saves its picture in
 * target/screens. With -Dcode=<access code> (and -Duser, -Dpassword) it goes on as a user would: Getting
 * Started, the access code, the login page (played as the browser would), up to the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int shots;

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) {
            Logger.setLogADB(true);
            ShadowLog.stream = System.out;
        }
        SignInServer.start();
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.settle();
        show(driver.top());

        String code = System.getProperty("code");
        if (code == null || code.isEmpty()) {
            return;
        }
        driver.waitFor(GettingStartedActivity.class).findViewById(R.id.btnGetStarted).performClick();
        AccessCodeActivity accessCode = driver.waitFor(AccessCodeActivity.class);
        ((EditText) accessCode.findViewById(R.id.editTextAccessCode)).setText(code);
        show(accessCode);
        accessCode.findViewById(R.id.btnSubmit).performClick();
        driver.waitUntil("the login screen or a message", () -> driver.top() instanceof LoginActivity
                || !driver.external().isEmpty() || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        show(driver.top());
        Browser browser = new Browser();
        if (driver.top() instanceof LoginActivity) {
            WebView web = (WebView) driver.top().findViewById(R.id.login_web_view);
            ShadowWebView shadowWeb = shadowOf(web);
            String next = browser.signIn(shadowWeb.getLastLoadedUrl(), System.getProperty("user", "alice"),
                    System.getProperty("password", "alice-pass"));
            System.out.println("browser: login page answered " + browser.status + (next == null ? "" : ", sent to " + next));
            if (next != null) {
                shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, next);
            }
        } else if (!driver.external().isEmpty()) {
            String page = driver.takeExternal().getDataString();
            String next = browser.signIn(page, System.getProperty("user", "bob"), System.getProperty("password", "bob-pass"));
            System.out.println("browser: sign-in page answered " + browser.status + (next == null ? "" : ", sent to " + next));
            if (next != null) {
                driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
            }
        }
        for (int i = 0; i < 30; i++) {
            driver.settle();
            Thread.sleep(100);
        }
        show(driver.top());
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": \"" + activity.getTitle() + "\"");
        for (String text : Screen.texts(activity)) {
            System.out.println("   " + text);
        }
        File png = new File("target/screens/" + String.format("%02d", ++shots) + "-" + name + ".png");
        Screen.save(activity, png);
        System.out.println("   (picture: " + png.getPath() + ")");
    }
}
