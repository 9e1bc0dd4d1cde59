// Stand-in for Audience Network's banner: MainActivity declares it and never creates one.
package com.facebook.ads;

public class AdView {
    public void destroy() {}
}
