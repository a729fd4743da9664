// Stand-in for Chaquopy's AndroidPlatform: it hands the app's files folder to Python as HOME.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public final String home;

    public AndroidPlatform(Context context) { home = context.getFilesDir().getPath(); }
}
