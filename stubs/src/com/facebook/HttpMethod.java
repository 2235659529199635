// Stand-in for the Facebook SDK 3's HttpMethod, the verb of a Graph Request; the real SDK can't be
// had here.
package com.facebook;

/**
 * The HTTP verb a {@link Request} is made with.
 */
public enum HttpMethod {
    GET,
    POST
}
