/*
 * Passes a product's feature licence question to LicenseServer.isGranted and returns its answer
 * unchanged.
 */
package com.welvatec.tordarel.tools;

import com.welvatec.tordarel.license.LicenseServer;

/**
 * Licence check of a product's feature.
 */
public class g {

	/**
	 * @return whether the licence server grants the feature of the product
	 */
	public static boolean a(String product, String feature) {
		return LicenseServer.isGranted(product, feature);
	}
}
