package com.ixravio.ion.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.ixravio.ion.log.Logger;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * An {@link OkHttpStack} that waits a configurable time before each request, to try the app on a slow network
 * (debug setting). The delay is 0 unless {@link #setNetworkDelay(long)} is called.
 */
public class DelaySimulatingStack extends OkHttpStack {
    private static final String TAG = DelaySimulatingStack.class.getSimpleName();

    /**
     * Milliseconds to wait before each request.
     */
    private volatile long networkDelay = 0;

    public DelaySimulatingStack(final SSLSocketFactory sslSocketFactory) {
        super(sslSocketFactory);
    }

    /**
     * Sets the time to wait before each request.
     *
     * @param networkDelay the delay in milliseconds; 0 or less sends at once
     */
    public void setNetworkDelay(final long networkDelay) {
        this.networkDelay = networkDelay;
    }

    @Override
    public HttpResponse executeRequest(final Request<?> request, final Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        final long delay = networkDelay;
        if (delay > 0) {
            Logger.d(TAG, "Delaying request by " + delay + " ms: " + request.getUrl());
            try {
                // Runs on a Volley network thread, so only that request waits.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // The queue is stopping; keep the interrupt for the caller.
                Thread.currentThread().interrupt();
            }
        }
        return super.executeRequest(request, additionalHeaders);
    }
}
