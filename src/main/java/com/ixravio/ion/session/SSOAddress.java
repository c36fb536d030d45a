/*
 * SSOAddress holds one address entry: its type, value, primary flag, display text and operation,
 * set either field by field or all at once through newSSOAddress. Equality and hashing use only
 * value, type and primary. So two entries that differ only in display or operation count as the
 * same element in hash-based sets and maps. toStringCollection reduces a collection of entries to
 * their values.
 */
package com.ixravio.ion.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class SSOAddress {

    private String display;
	private String operation;
    private boolean primary;
	private String type;
	private String value;
	
	public SSOAddress() {
	}
	
	public static SSOAddress newSSOAddress(String type, String value, boolean primary, String display, String operation) {
 		SSOAddress address = new SSOAddress();
 		address.setType(type);
 		address.setValue(value);
 		address.setPrimary(primary);
        address.setDisplay(display);
        address.setOperation(operation);
		return address;
	}
	
	/**
	 * Null input gives null, not an empty list. Otherwise the result has one value per entry in
	 * iteration order, null values included.
	 */
	public static Collection<String> toStringCollection(Collection<SSOAddress> ssoAddresses) {
		ArrayList<String> output = null;
		if (ssoAddresses != null) {
			output = new ArrayList<String>(ssoAddresses.size());
			for (SSOAddress address : ssoAddresses) {
				output.add(address.value);
			}
		}
		return output;
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // display and operation are left out on purpose, matching hashCode, so equal objects
        // always hash alike.
        SSOAddress that = (SSOAddress) o;

        if (primary != that.primary) return false;
        if (!Objects.equals(value, that.value)) return false;
        return Objects.equals(type, that.type);

    }

    public String getDisplay() {
        return display;
    }

    public String getOperation() {
        return operation;
    }

	public boolean getPrimary() {
		return this.primary;
	}

    public String getType() {
		return this.type;
	}

	public String getValue() {
		return this.value;
	}

    @Override
    public int hashCode() {
        // Same three fields as equals; a null field adds 0, and primary adds 1 or 0.
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (primary ? 1 : 0);
        return result;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

    @Override
    public String toString() {
        return "SSOAddress{" +
            "type='" + type + '\'' +
            "value='" + value + '\'' +
            ", primary=" + primary +
            '}';
    }
}
