// Stand-in for the cross-promo library's screen size, in dip; set when an AdManager is made.
package com.uuch.adlibrary.utils;

public class DisplayUtil {
    public static float screenWidthDip;
    public static float screenHightDip;
}
