package com.ixravio.ion.session;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory session: a process-wide map of session values (authentication response, selected
 * tenant, provisioning workflow, ...). Nothing here is persisted.
 */
public final class SessionStore {

    private static final SessionStore INSTANCE = new SessionStore();

    private final Map<String, Object> session = new HashMap<>();

    private SessionStore() {
        // singleton
    }

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    /**
     * @return the value stored under the key, or null.
     */
    public synchronized Object get(String key) {
        return session.get(key);
    }

    /**
     * Stores the value under the key; a null value removes the key.
     */
    public synchronized void put(String key, Object value) {
        if (value == null) {
            session.remove(key);
        } else {
            session.put(key, value);
        }
    }

    /**
     * Removes every value from the session.
     */
    public synchronized void clearSession() {
        session.clear();
    }
}
