/*
 * Holds one platform string, set through setPlatform or the public field.
 */
package vn.me.wifishare.model;

public class WifiResource {
	public String platform;

	public void setPlatform(String aPlatform) {
		this.platform = aPlatform;
	}
}
