package com.ixravio.ion.testing;

import android.content.Context;

import com.ixravio.ion.app.BuildSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The build settings of a test build: the shipped assets/buildsettings.json with some values answered
 * differently, e.g. {@code new TestBuildSettings(app, "enableDebugSettings", "true")}. A setting the app reads at
 * start needs the app to start with it: return it from getBuildSettings() of a test application subclass
 * ({@code @Config(application = ...)}).
 */
public class TestBuildSettings extends BuildSettings {
    private final Map<String, String> values = new HashMap<>();

    public TestBuildSettings(Context context, String... keysAndValues) {
        super(context);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    @Override
    public String getValue(String key) {
        return values.containsKey(key) ? values.get(key) : super.getValue(key);
    }
}
