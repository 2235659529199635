// Stand-in for the Facebook SDK 3's model.GraphObject, an object returned by the Graph API; the
// real SDK can't be had here.
package com.facebook.model;

/**
 * A Graph API object, read by property name.
 */
public interface GraphObject {

    /**
     * Returns the named property, or null when the object has none.
     */
    Object getProperty(String propertyName);
}
