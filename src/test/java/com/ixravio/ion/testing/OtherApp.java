package com.ixravio.ion.testing;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import standin.SignInServer;

/**
 * Plays another app of the suite on the same device, sharing the user's server session: it locks, unlocks or
 * ends that session on the server, as the user does there.
 */
public final class OtherApp {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final SignInServer server;

    public OtherApp(SignInServer server) {
        this.server = server;
    }

    /** POST {prod base}/api/v2/authn/session/lock. Returns the status code. */
    public int lock() throws IOException {
        return send("POST", "/api/v2/authn/session/lock", "");
    }

    /** POST {prod base}/api/v2/authn/session/unlock with the session's unlock secret. */
    public int unlock() throws IOException {
        return send("POST", "/api/v2/authn/session/unlock", "secret=" + session().unlockSecret);
    }

    /** DELETE {prod base}/api/v2/authn/session: the session ends. */
    public int signOut() throws IOException {
        return send("DELETE", "/api/v2/authn/session", null);
    }

    private SignInServer.Session session() {
        return server.sessions().get(server.sessions().size() - 1);
    }

    private int send(String method, String path, String form) throws IOException {
        Request.Builder request = new Request.Builder().url(server.baseUrl(true) + path)
                .header(SignInServer.SESSION_HEADER, session().id);
        request.method(method, form == null ? null : RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), form));
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            return response.code();
        }
    }
}
