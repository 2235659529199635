// Stand-in for the Facebook SDK 3's model.GraphUser, the Graph API's view of a Facebook user; the
// real SDK can't be had here.
package com.facebook.model;

/**
 * A Facebook user as the Graph API describes one.
 */
public interface GraphUser extends GraphObject {

    String getId();

    String getName();
}
