package com.ixravio.ion.start;

import android.app.Activity;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.testing.AppDriver;
import com.ixravio.ion.testing.Browser;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import standin.SignInServer;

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
        SignInServer server = SignInServer.start();
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.settle();
        show(driver.top());

        String code = System.getProperty("code");
        if (code == null || code.isEmpty()) {
            return;
        }
        show(Flows.enterAccessCode(driver, code));
        String next = Flows.signIn(driver, new Browser(), System.getProperty("user", "alice"),
                System.getProperty("password", "alice-pass"));
        System.out.println("browser: the sign-in page answered " + (next == null ? "without sending on" : "and sent to " + next));
        for (int i = 0; i < 30; i++) {
            driver.runServices();   // as Android runs the services the app starts (checkpoint uploads)
            Thread.sleep(100);
        }
        show(driver.top());
        User user = IonAuthnSessionUtils.getUser();
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        System.out.println("signed in: " + (user == null ? "nobody" : user.getUsername()) + " at "
                + (tenant == null ? "no tenant" : tenant.tenantDisplay + " (" + tenant.tenantId + ")"));
        System.out.println("checkpoints on the stand-in: " + server.checkpoints().size());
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
