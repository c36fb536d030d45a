package com.ixravio.ion.security;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.session.Capabilities;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.RequestHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Base class of every Ion screen. It keeps track of the current Ion activity, owns the screen's
 * {@link DialogController} and splash overlay, keeps screen capture off unless the session allows
 * it, and queues requests tagged with this activity so they are cancelled when it pauses.
 */
public abstract class IonActivity extends AppCompatActivity implements IonRequestContext {
    private static final String TAG = IonActivity.class.getSimpleName();

    /**
     * The Ion activity created or resumed last. Kept until another one takes its place or it is
     * destroyed, so callbacks that arrive while it is paused (behind a browser tab, say) still
     * reach it.
     */
    private static WeakReference<IonActivity> currentIONBaseActivity;

    /**
     * The dialogs of this screen. Public because listeners reach it directly.
     */
    public DialogController dialogs = new DialogController(this);

    /**
     * Set from the session's capabilities when a login completes; true allows screen capture.
     */
    public boolean allowInsecureWindowCapability = false;

    /**
     * Class name plus a random UUID, so two instances of the same screen never share a tag.
     */
    private final String queueTag = getClass().getCanonicalName() + UUID.randomUUID();

    private View splashView;

    /**
     * @return the Ion activity created or resumed last, or null if there is none
     */
    public static IonActivity getCurrentIONBaseActivity() {
        return currentIONBaseActivity == null ? null : currentIONBaseActivity.get();
    }

    private static void setCurrentIONBaseActivity(IonActivity activity) {
        currentIONBaseActivity = new WeakReference<>(activity);
    }

    public DialogController getDialogs() {
        return dialogs;
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(final S request) {
        // Any tag already on the request is overwritten. If the queue is null, the request comes
        // back tagged but is never sent.
        request.setTag(queueTag);
        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            queue.add(request);
        }
        return request;
    }

    @Override
    public Context getIonContext() {
        return this;
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    /**
     * Screen capture is blocked (FLAG_SECURE) unless this screen or the session's capabilities
     * allow it.
     */
    public void enableSecureWindow() {
        Capabilities capabilities = IonAuthnSessionUtils.getCapabilities();
        boolean allowCapture = allowInsecureWindowCapability
                || (capabilities != null && capabilities.screenCaptureEnabled());
        if (allowCapture) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Shows the overflow menu button even on devices with a hardware menu key. Call it before
     * super.onCreate.
     */
    public void forceOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            // Newer platforms have no such field; their action bars always show the overflow.
            Logger.d(TAG, "forceOverflowMenu not applied: " + e);
        }
    }

    /**
     * Covers the whole window, action bar included, with a plain overlay showing the logo. It also
     * swallows touches, so nothing under it can be used until {@link #hideSplash()}.
     */
    public void showSplash() {
        if (splashView == null) {
            FrameLayout splash = new FrameLayout(this);
            splash.setBackgroundResource(R.color.splash_background);
            splash.setClickable(true);
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.ixravio_logo_cropped);
            splash.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            splashView = splash;
        }
        if (splashView.getParent() == null) {
            // Added to the decor view, not the content view, so a later setContentView keeps it.
            ((ViewGroup) getWindow().getDecorView()).addView(splashView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        splashView.setVisibility(View.VISIBLE);
        splashView.bringToFront();
    }

    public void hideSplash() {
        if (splashView != null) {
            splashView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCurrentIONBaseActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        setCurrentIONBaseActivity(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Requests still running at pause are cancelled and not resent on resume.
        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            queue.cancelAll(queueTag);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Failed requests of this screen waiting for a retry are dropped with it.
        RequestHelper.cancelPendingFailedRequests(queueTag);
        if (getCurrentIONBaseActivity() == this) {
            currentIONBaseActivity = null;
        }
        super.onDestroy();
    }
}
