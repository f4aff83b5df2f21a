/*
 * Reports online as soon as any non-loopback interface is up. It checks interface state only, not
 * whether a server answers.
 */
package com.selberia.radioPianoRock;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether the device has a usable network interface.
 */
final class ConnectionChecker {
	private ConnectionChecker() {
	}

	/** True when some network interface is up and is not the loopback. */
	static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when there are no interfaces, which ends as
			// false.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interfaces can be listed: treated as offline.
		}
		return false;
	}
}
