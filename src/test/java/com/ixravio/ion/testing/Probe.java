/*
 * Records each outcome a host app's request reports as a short string, in arrival order, so a test
 * can ask with heard whether one happened. The constructor builds an IonJsonRequest with this
 * probe as its listener. Each callback appends one string, and onRequestRestarted runs the base
 * class's handling first.
 */
package com.ixravio.ion.testing;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonJsonRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host app's own call to its service: an IonJsonRequest (JSON parsed into a Map) whose listener keeps what it
 * is told, e.g. "interrupted", "restarted", "response {ok=true}", "error 503".
 */
public final class Probe extends CernResponseListenerImpl<CernResponse<Map>> {
    /**
     * Copy-on-write lets a test iterate while callbacks append.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final IonJsonRequest<Map> request;

    public Probe(int method, String url, Context context) {
        // Method 0 (Volley's GET) sends no body; any other method sends the bytes of "{}".
        request = new IonJsonRequest<>("probe", method, url, this, method == 0 ? null : "{}".getBytes(), Map.class, context);
    }

    public boolean heard(String event) {
        // Matches whole entries only: heard("error") is false when "error 503" was recorded.
        return events.contains(event);
    }

    @Override
    public void onResponse(CernResponse<Map> response) {
        events.add("response " + response.data);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Without a network response, the error's class name stands in for the code.
        events.add("error " + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode)
                : error.getClass().getSimpleName()));
    }

    @Override
    public void onRequestInterrupted(CernRequest request) {
        events.add("interrupted");
    }

    @Override
    public void onRequestRestarted(CernRequest request) {
        super.onRequestRestarted(request);
        events.add("restarted");
    }
}
