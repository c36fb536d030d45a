package com.ixravio.ion.testing;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.SignInServer;

/**
 * This device's storage on the sign-in stand-in as an earlier install, or another app of the device, left it: the
 * badges (tenants of the data file with a user), the region's client credential and, when a badge's tenant uses
 * SSO, the SSO flag; PUT as the app does. A badge is written "tenantId/username", e.g. "clinic/alice".
 */
public final class ServerDevice {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private ServerDevice() {
    }

    /** Puts the badges (all in prod region 1) on the stand-in as this device's storage. */
    public static void put(SignInServer server, String... badges) throws IOException {
        JsonObject data = data();
        JsonArray tenants = new JsonArray();
        JsonObject credentials = new JsonObject();
        boolean sso = false;
        for (String badge : badges) {
            JsonObject tenant = find(data, "tenants", "tenantId", badge.split("/")[0]);
            JsonObject user = find(data, "users", "username", badge.split("/")[1]);
            JsonObject stored = new JsonObject();
            for (String field : new String[]{"tenantId", "tenantDisplay", "tenantDomain", "tenantLocation", "regionId",
                    "prod", "idsp", "idspDescription"}) {
                stored.add(field, tenant.get(field));
            }
            stored.addProperty("tenantColor", Color.parseColor(tenant.get("tenantColor").getAsString()));
            JsonObject storedUser = new JsonObject();
            for (String field : new String[]{"globalId", "username", "firstName", "lastName"}) {
                storedUser.add(field, user.get(field));
            }
            storedUser.addProperty("fullName", user.get("lastName").getAsString() + ", " + user.get("firstName").getAsString());
            stored.add("user", storedUser);
            tenants.add(stored);
            credentials.add("PROD_1", tenant.get("credential"));
            sso |= tenant.get("ssoEnabled").getAsBoolean();
        }
        JsonObject map = new JsonObject();
        map.addProperty("PROVISIONED_TENANT_STORE_KEY", tenants.toString());
        map.addProperty("CERT_SERIAL_NUMBERS_KEY", credentials.toString());
        if (sso) {
            map.addProperty("IS_POSSIBLE_KEY", "true");
        }
        putMap(server, map);
    }

    /** Puts this map as the device's storage on the stand-in, as the app does. */
    public static void putMap(SignInServer server, JsonObject map) throws IOException {
        String url = server.baseUrl(true) + "/devices/" + DeviceStorageUtil.getDeviceId() + "/items/DEVICE_STORAGE";
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url)
                .put(RequestBody.create(JSON, map.toString())).build()).execute()) {
            if (response.code() != 204) {
                throw new IOException("PUT " + url + " answered " + response.code());
            }
        }
    }

    /** The client credential the data file gives the tenant's devices. */
    public static String credential(String tenantId) throws IOException {
        return find(data(), "tenants", "tenantId", tenantId).get("credential").getAsString();
    }

    /** The badges ("tenantId/username", "tenantId" for a shared one) the device's storage on the stand-in holds. */
    public static List<String> badges(SignInServer server) {
        Map<String, String> stored = server.deviceStorage(true, DeviceStorageUtil.getDeviceId());
        List<String> badges = new ArrayList<>();
        if (stored != null && stored.get("PROVISIONED_TENANT_STORE_KEY") != null) {
            for (JsonElement element : new Gson().fromJson(stored.get("PROVISIONED_TENANT_STORE_KEY"), JsonArray.class)) {
                JsonObject tenant = element.getAsJsonObject();
                JsonElement user = tenant.get("user");
                badges.add(tenant.get("tenantId").getAsString() + (user == null || user.isJsonNull() ? ""
                        : "/" + user.getAsJsonObject().get("username").getAsString()));
            }
        }
        return badges;
    }

    /**
     * Opens and closes a plain screen with the app's theme once, so that the classes every screen needs are loaded
     * before the app starts: under Robolectric the first screen otherwise takes longer to open than the 10 s the
     * app's first-start discovery of device storage waits for its answers, which a device never does.
     */
    public static void warmUp() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class);
        screen.get().setTheme(R.style.IxravioTheme);
        screen.setup().pause().stop().destroy();
    }

    private static JsonObject data() throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(SignInServer.DEFAULT_DATA_FILE), StandardCharsets.UTF_8),
                JsonObject.class);
    }

    private static JsonObject find(JsonObject data, String list, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (value.equals(element.getAsJsonObject().get(key).getAsString())) {
                return element.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("No " + key + " " + value + " in the data file");
    }
}
