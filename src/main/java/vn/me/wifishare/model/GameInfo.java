/*
 * Carries one game entry: numeric id, name, bundle id, version name, URL scheme, icon and store
 * URLs, app id, a bitmap, a client image path and an isExistApp flag. Every field is public and
 * also has a plain getter and setter, so both routes read and write the same state. Nothing is
 * validated or defaulted: strings start null, id starts at 0 and the flag starts false.
 */
package vn.me.wifishare.model;

import android.graphics.Bitmap;

public class GameInfo {
	public int id;
	public String name;
	public String bundleId;
	public String version_name;
	public String urlScheme;
	public String urlIcon;
	public String urlStore;
	public String appId;
	public Bitmap bitmap;
	public String path_img_client;
	public boolean isExistApp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getVersion_name() {
		return version_name;
	}

	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}

	public String getUrlScheme() {
		return urlScheme;
	}

	public void setUrlScheme(String urlScheme) {
		this.urlScheme = urlScheme;
	}

	public String getUrlStore() {
		return urlStore;
	}

	public void setUrlStore(String urlStore) {
		this.urlStore = urlStore;
	}

	public String getUrlIcon() {
		return urlIcon;
	}

	public void setUrlIcon(String urlIcon) {
		this.urlIcon = urlIcon;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getPath_img_client() {
		return path_img_client;
	}

	public void setPath_img_client(String path_img_client) {
		this.path_img_client = path_img_client;
	}

	/**
	 * The boolean accessor pair follows the isX/setX bean form, so bean-style tools see a property
	 * named existApp, not isExistApp.
	 */
	public boolean isExistApp() {
		return isExistApp;
	}

	public void setExistApp(boolean isExistApp) {
		this.isExistApp = isExistApp;
	}

}
