/*
 * Describes one side bar entry: an icon resource id, a title and the SideBarAdapter.SideBarAction
 * tied to it.
 */
package vn.me.wifishare.model;

import vn.me.wifishare.adapter.SideBarAdapter;

public class SideBarMenuItem {
	public int iconResId;
	public String title;
	public SideBarAdapter.SideBarAction action;
}
