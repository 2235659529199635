/*
 * Holds a Facebook user's ID and name, both empty by default, plus an avatar bitmap.
 */
package vn.me.wifishare.model;

import android.graphics.Bitmap;

public class FacebookInfo {
	public String facebookID = "";
	public String facebookName = "";
	public Bitmap facebookAvatar;

}
