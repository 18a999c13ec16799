package com.ixvono.dozebatterysaver.util;

import android.graphics.drawable.Drawable;

/**
 * One app row of a list: its label, package and icon.
 */
public class Data {

    public String appName;
    public String packageName;
    public Drawable icon;

    public Data(String appName, String packageName, Drawable icon) {
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
    }
}
