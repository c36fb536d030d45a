/*
 * Holds the user fields that Gson fills from the authentication response. The setters change only
 * the ids, the badge kind and the PIN flags, and toString gives a one-line summary of the user.
 */
package com.ixravio.ion.session;

/**
 * Gson model of the authenticated user in the authentication response. The PIN flags are kept
 * up to date by IonAuthnSessionUtils and persisted with the response.
 */
public class User {

    /**
     * This class has no setter for the user name; it comes from the deserialized response.
     */
    private String username;
    private String globalId;
    private String openId;
    private String firstName;
    private String lastName;
    private String idsp;
    /**
     * Primitive flags are false when the JSON leaves them out, since Gson keeps the field's
     * default value.
     */
    private boolean hasPin;
    /**
     * Gson matches the JSON key sharedBadge by field name; callers read it through
     * isSharedProvision.
     */
    private boolean sharedBadge;
    private boolean pinServiceDown;
    private boolean hasExceededMaxAttempts;

    public String getUsername() {
        return username;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getIdsp() {
        return idsp;
    }

    public boolean hasPin() {
        return hasPin;
    }

    public void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
    }

    /**
     * @return true if the user signed in on a shared (userless) badge.
     */
    public boolean isSharedProvision() {
        return sharedBadge;
    }

    public void setSharedBadge(boolean sharedBadge) {
        this.sharedBadge = sharedBadge;
    }

    public boolean isPinServiceDown() {
        return pinServiceDown;
    }

    public void setPinServiceDown(boolean pinServiceDown) {
        this.pinServiceDown = pinServiceDown;
    }

    public boolean hasExceededMaxAttempts() {
        return hasExceededMaxAttempts;
    }

    public void setHasExceededMaxAttempts(boolean hasExceededMaxAttempts) {
        this.hasExceededMaxAttempts = hasExceededMaxAttempts;
    }

    @Override
    public String toString() {
        // The first and last names are left out of this text, unlike the ids and flags.
        return "User{username='" + username + "', globalId='" + globalId + "', openId='" + openId
                + "', idsp='" + idsp + "', hasPin=" + hasPin + ", sharedBadge=" + sharedBadge
                + ", pinServiceDown=" + pinServiceDown + ", hasExceededMaxAttempts=" + hasExceededMaxAttempts + '}';
    }
}
