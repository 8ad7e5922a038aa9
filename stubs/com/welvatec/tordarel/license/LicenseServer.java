/* Stand-in of the licence server (not part of this code): it grants no product and no feature. */
package com.welvatec.tordarel.license;

public class LicenseServer {

	public static boolean isGranted(String product, String feature) {
		return false;
	}
}
