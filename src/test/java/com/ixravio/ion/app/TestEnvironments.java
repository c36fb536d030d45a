package com.ixravio.ion.app;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The environments of a test build, written as buildsettings.json's "environments" object, e.g.
 * {@code {"prod": {"1": "http://127.0.0.1:8478", "2": "http://127.0.0.1:9000"}, "nonProd": {...}}}; a test answers
 * them from a BuildSettings subclass's getEnvironments().
 */
public final class TestEnvironments {
    private TestEnvironments() {
    }

    public static BuildSettings.EnvironmentConfig of(String environments) {
        return new BuildSettings.EnvironmentConfig(new Gson().fromJson(environments, JsonObject.class));
    }
}
