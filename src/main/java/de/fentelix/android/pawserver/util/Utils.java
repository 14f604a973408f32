package de.fentelix.android.pawserver.util;

import android.os.Environment;
import android.util.Log;

import de.fentelix.android.pawserver.PawServerActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Utils {

	/**
	 * Fallback paths, tried in this order, when external storage is not mounted.
	 */
	private static String[] EMMC_DIRS = new String[] { "/emmc", "/mnt/emmc" };
	private static String LOOPBACK_INTERFACE = "127.0.0.1";

	/**
	 * Get external storage directory.
	 */
	public static String getExternalStorageDirectory(boolean verbose) {

		// Stays null when storage is not mounted and no fallback directory exists.
		String directory = null;

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			for (String dir : EMMC_DIRS) {
				if (new File(dir).isDirectory()) {
					directory = dir;
					break;
				}
			}
		} else {
			directory = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		if (verbose) {
			if (directory != null) {
				Log.d(PawServerActivity.TAG, "Storage directory: " + directory);
			} else {
				Log.e(PawServerActivity.TAG, "No storage directory found!");
			}
		}

		return directory;
	}


	/**
	 * Return a non-loopback IP4 address found while scanning the interfaces
	 * (the scan stops at the first WLAN interface with an address), the IP6
	 * address if there is no IP4 address, else null
	 */
	public static String getLocalIpAddress() {
		String ipAddressIP4 = null;
		String ipAddressIP6 = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				try { 
					// Skip interfaces that are down, if isUp() is available
					Method isUp = intf.getClass().getMethod("isUp"); 
					if (isUp != null && !(Boolean)isUp.invoke(intf)) { 
						continue;
					}
				}
				catch (Exception e) {} // Ignore if isUp() is not available
				// Later addresses overwrite earlier ones, so the last non-loopback IP4 and IP6
				// address seen wins.
				boolean ipAddressFound = false;
				// Search for IP address
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						// Always use IP4 but continue interface scan for IP6
						ipAddressIP4 = inetAddress.getHostAddress();
						ipAddressFound = true;
					} else if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
						// Use IP6 only as backup
						ipAddressIP6 = inetAddress.getHostAddress();
						ipAddressFound = true;
					}
				}
				// The scan ends at the first WLAN interface with an address, so interfaces after
				// it are never read.
				if (intf.getName().toLowerCase().startsWith("wlan") && ipAddressFound == true) {
					break;
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
			Log.e(PawServerActivity.TAG, "Could not get local IP address: " + ex.toString());
		}
		// IP4 is preferred; null when no non-loopback address was found.
		return ipAddressIP4 == null? ipAddressIP6: ipAddressIP4;
	}

	/**
	 * Check if class is available
	 */
	public static boolean isClassAvailable(String className) {
		boolean classAvailable = false;
		try {
			Class.forName(className);
			classAvailable = true;
		} catch (ClassNotFoundException e) {
		}
		return classAvailable;
	}

	/**
	 * Check if port is available
	 */
	public static boolean isPortAvailable(final int port) {
		// Ports below 1024 are reported as unavailable without testing them.
		if (port < 1024) {
			return false;
		} else {
			final List<Boolean> results = new ArrayList<Boolean>();
			final CountDownLatch latch = new CountDownLatch(1);
			// The connection test runs on its own thread because the Android main thread may not
			// do network I/O; the latch makes this method wait for it.
			Thread test = new Thread() {
				public void run() {
					try {
						new Socket(LOOPBACK_INTERFACE, port).close();
						// A successful connect means something already listens on the port.
						results.add(false);
					} catch (IOException ex) {
						results.add(true);
					} finally {
						latch.countDown();
					}
				}
			};
			test.start();
			try {
				latch.await();
			} catch (InterruptedException e) {
				// An interrupted wait reports the port as unavailable.
				return false;
			}
			return results.get(0);
		}
	}
}
