package com.ixravio.ion.provisioning;

/**
 * Reads the region out of an access code. Only codes of the form {@code <regionId>-<rest>} with a
 * numeric region id name their region; for any other code the region must be asked of the
 * server.
 */
public final class AccessCodeUtil {

    private AccessCodeUtil() {
        // static utility
    }

    /**
     * @return the region id named by the access code.
     * @throws IllegalArgumentException if the code names no region.
     */
    public static String decodeRegion(String accessCode) throws IllegalArgumentException {
        int dash = accessCode == null ? -1 : accessCode.indexOf('-');
        if (dash <= 0 || dash == accessCode.length() - 1) {
            throw new IllegalArgumentException("Access code does not name a region");
        }
        String regionId = accessCode.substring(0, dash);
        for (int i = 0; i < regionId.length(); i++) {
            if (!Character.isDigit(regionId.charAt(i))) {
                throw new IllegalArgumentException("Access code does not name a region");
            }
        }
        return regionId;
    }
}
