package com.ixravio.ion.operations;

import android.annotation.SuppressLint;

import com.ixravio.ion.log.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtil {
	private static final String TAG = NetworkUtil.class.getName();

	public NetworkUtil() {
	}

	public List<NetworkInterface> getInterfaces() throws SocketException {
		Enumeration<NetworkInterface> itfs = NetworkInterface
				.getNetworkInterfaces();
		// Treats a null enumeration as having no interfaces.
		if (itfs == null) {
			return Collections.emptyList();
		}
		return Collections.list(itfs);
	}

	/*
	 * Attempt to fetch the IP Address for the device that will be used on the
	 * host network. First we'll try for an IPV4 address and then fall back to
	 * an IPV6. In the situation of no IPs at all, we'll report and empty string.
	 */
	@SuppressLint("DefaultLocale")
	public String getIpAddress() {
		String v6Addr = "";
		try {
			// The first non-loopback IPv4 address wins at once. Otherwise the last non-loopback
			// IPv6 address seen is returned, or "" when there is none or on SocketException.
			for (NetworkInterface itf : getInterfaces()) {
				for (InetAddress addr : Collections.list(itf.getInetAddresses())) {
					String hostAddress = addr.getHostAddress();

					if (addr.isLoopbackAddress()) { //Exclude local only addresses
						continue;
					}

					if (addr instanceof Inet4Address) {
						// Upper-casing leaves IPv4 digits unchanged; for IPv6 it affects the hex
						// letters.
						return hostAddress.toUpperCase();
					}

					//Store off the IPV6 address in case we don't find an IPV4
					v6Addr = hostAddress.toUpperCase();
				}
			}
		} catch (SocketException ex) {
			Logger.e(TAG, "Couldn't determine IP Address", ex);
			return "";
		}

		return v6Addr;
	}
}
