package com.ixravio.ion.security;

import java.util.LinkedHashMap;

/**
 * The device storage key/value map. Each value is the JSON text of the stored object; Gson writes
 * the map as one flat JSON object.
 */
public class DeviceStorageMap extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public DeviceStorageMap() {
        super();
    }
}
