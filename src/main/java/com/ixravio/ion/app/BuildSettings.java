package com.ixravio.ion.app;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The build's settings, read from {@code assets/buildsettings.json}: a JSON object of plain
 * values (read with {@link #getValue(String)}) and an {@code environments} object with a
 * {@code prod} and a {@code nonProd} map of region id to base URL.
 */
public class BuildSettings {

    private static final String TAG = BuildSettings.class.getSimpleName();

    private static final String SETTINGS_ASSET = "buildsettings.json";
    private static final String ENVIRONMENTS_KEY = "environments";
    private static final String DEFAULT_REGION_ID = "1";

    private final JsonObject settings;
    private final EnvironmentConfig environments;

    /**
     * A missing or unreadable file gives empty settings.
     */
    public BuildSettings(Context context) {
        JsonObject read = new JsonObject();
        try (InputStream in = context.getAssets().open(SETTINGS_ASSET)) {
            JsonElement element = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (element.isJsonObject()) {
                read = element.getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "Could not read assets/" + SETTINGS_ASSET, e);
        }
        settings = read;
        JsonElement environmentsElement = settings.get(ENVIRONMENTS_KEY);
        environments = new EnvironmentConfig(environmentsElement != null && environmentsElement.isJsonObject()
                ? environmentsElement.getAsJsonObject() : new JsonObject());
    }

    /**
     * The setting as text (true/false for booleans), or null when it is missing or JSON null.
     */
    public String getValue(String key) {
        JsonElement value = settings.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public EnvironmentConfig getEnvironments() {
        return environments;
    }

    /**
     * The environment's region "1" URL, or null when the environment has no such region.
     */
    public String getDefaultBaseUrl(boolean prod) {
        return environments.getEnvironmentUrls(prod).get(DEFAULT_REGION_ID);
    }

    /**
     * The region URLs of the production and non-production environments.
     */
    public static class EnvironmentConfig {

        private static final String PROD_KEY = "prod";
        private static final String NON_PROD_KEY = "nonProd";

        private final Map<String, String> prodUrls;
        private final Map<String, String> nonProdUrls;

        EnvironmentConfig(JsonObject environments) {
            prodUrls = readUrls(environments.get(PROD_KEY));
            nonProdUrls = readUrls(environments.get(NON_PROD_KEY));
        }

        /**
         * Region id to base URL, in file order; empty (never null) when none are configured.
         */
        public Map<String, String> getEnvironmentUrls(boolean prod) {
            return prod ? prodUrls : nonProdUrls;
        }

        private static Map<String, String> readUrls(JsonElement element) {
            Map<String, String> urls = new LinkedHashMap<>();
            if (element != null && element.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        urls.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
            return Collections.unmodifiableMap(urls);
        }
    }
}
