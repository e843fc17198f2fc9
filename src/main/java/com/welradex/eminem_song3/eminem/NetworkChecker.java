package com.welradex.eminem_song3.eminem;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network can be reached.
 */
final class NetworkChecker {
	private NetworkChecker() {
	}

	/**
	 * @return true when a network interface other than the loopback one is up
	 */
	static boolean isNetworkAvailable() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
