package com.ixravio.ion.security.zenvovo;

import android.content.Context;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.User;
import com.zenvovo.imda.sdk.client.IMdaClient;
import com.zenvovo.imda.sdk.client.MdaSdkCore;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.logger.LogLevel;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection to the Zenvovo IMDA (the device access app) through the IMDA SDK, used when the
 * build setting enableZenvovoIntegration is on. Once the IMDA has been connected, a session whose
 * user is not the IMDA's signed-in user needs a new login (TimeoutTracker.getCurrentState). When
 * the IMDA app is not installed the connection fails, nothing is ever connected and sign-in works
 * as without the integration.
 */
public class ZenvovoManager implements IMdaServiceConnectionListener {
    private static final String TAG = ZenvovoManager.class.getSimpleName();

    private static ZenvovoManager instance;

    /** Set on the first successful connection and kept for the process. */
    private static volatile boolean imdaHasBeenConnected = false;

    private volatile IMdaClient mdaClient;

    private ZenvovoManager() {
    }

    public static synchronized ZenvovoManager getInstance() {
        if (instance == null) {
            instance = new ZenvovoManager();
        }
        return instance;
    }

    public static boolean isZenvovoSupported() {
        return IonAuthnApplication.getZenvovoBuildFlag();
    }

    public static boolean hasImdaBeenConnected() {
        return imdaHasBeenConnected;
    }

    /**
     * After a login, hands the signed-in user name to the IMDA when the IMDA holds another user
     * and accepts credentials from this app.
     *
     * @return true if the user name was handed to the IMDA
     */
    public static boolean shouldResync(Context context, User user) {
        ZenvovoManager manager = getInstance();
        if (user == null || !manager.isImdaConnected() || manager.isCorrectIMDAUser(user.getUsername())) {
            return false;
        }
        IMdaClient client = manager.mdaClient;
        MdaSdkResult canSet = client.checkCanSetUserCredentials();
        if (canSet != MdaSdkResult.success) {
            Logger.w(TAG, "IMDA user differs from the signed-in user, but credentials cannot be set: " + canSet);
            return false;
        }
        Map<CredentialField, SecureString> credentials = new HashMap<>();
        credentials.put(CredentialField.username, new SecureString(user.getUsername()));
        try {
            client.setUserCredentials(credentials);
            Logger.d(TAG, "Resynced the IMDA user with the signed-in user");
            return true;
        } catch (MdaSdkException e) {
            Logger.e(TAG, "Setting the IMDA user credentials failed", e);
            return false;
        }
    }

    /**
     * True if the IMDA's signed-in user is the given user (user names compared ignoring case).
     */
    public boolean isCorrectIMDAUser(String username) {
        IMdaClient client = mdaClient;
        if (client == null || !client.isConnected() || username == null) {
            return false;
        }
        try {
            IMdaUserIdentity identity = client.getUserIdentity();
            return identity != null && username.equalsIgnoreCase(identity.getUsername());
        } catch (MdaSdkException e) {
            Logger.w(TAG, "Reading the IMDA user failed: " + e.getMessage());
            return false;
        }
    }

    public boolean isImdaConnected() {
        IMdaClient client = mdaClient;
        return client != null && client.isConnected();
    }

    @Override
    public void onConnected() {
        Logger.d(TAG, "Connected to the IMDA");
        imdaHasBeenConnected = true;
    }

    @Override
    public void onConnectionFailed(MdaSdkResult reason) {
        if (reason == MdaSdkResult.mdaIsNotInstalled) {
            Logger.i(TAG, "IMDA is not installed, going on without it");
        } else {
            Logger.w(TAG, "Connecting to the IMDA failed: " + reason);
        }
    }

    /**
     * Drops the current connection and connects again.
     */
    public void restartConnection(Context context) {
        IMdaClient client = mdaClient;
        if (client != null) {
            client.disconnect();
            mdaClient = null;
        }
        startConnection(context);
    }

    /**
     * Connects to the IMDA; the result arrives on the main thread. Does nothing when the
     * integration is off.
     */
    public void startConnection(Context context) {
        if (!isZenvovoSupported()) {
            return;
        }
        MdaSdkLogger.setLogLevel(IonApplication.getInstance().isDebugBuild() ? LogLevel.fullLocal : LogLevel.errorLocal);
        Logger.d(TAG, "Connecting to the IMDA");
        IMdaClient client = MdaSdkCore.getInstance().getClient(context.getApplicationContext());
        mdaClient = client;
        client.connect(this);
    }
}
