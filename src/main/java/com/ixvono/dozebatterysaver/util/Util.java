/*
 * Process-wide singleton, bound to the application context, that queries the package manager and
 * the activity manager. Installed apps become AppsData rows through getAppsData: either every
 * installed app, or only the given packages, keyed by label. It also checks whether a package has
 * a running process, darkens and lightens ARGB colours, and reports the stored Doze state. It
 * force-stops packages by writing am commands into a single su process.
 */
package com.ixvono.dozebatterysaver.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide helpers: the installed and running apps, colours, logging and the root force-stop.
 */
public class Util {

    private static final String TAG = "DOZE";
    private static Util singleton = null;
    private Context context;

    private Util(Context context) {
        // It keeps the application context rather than the caller's, since the singleton outlives
        // whichever activity first created it.
        this.context = context.getApplicationContext();
    }

    /**
     * The instance is created on the first call; later calls ignore their context and return that
     * same instance.
     */
    public static Util getInstance(Context context) {

        if (singleton == null) {
            singleton = new Util(context);
        }
        return singleton;
    }

    public static class AppsData {
        public String appname;
        public String pname;
        public Drawable icon;
    }

    private AppsData getAppsData(PackageManager pm, ApplicationInfo info) {
        AppsData data = new AppsData();
        // getApplicationLabel returns a CharSequence, hence the toString.
        data.appname = pm.getApplicationLabel(info).toString();
        data.pname = info.packageName;
        data.icon = pm.getApplicationIcon(info);
        return data;
    }

    // Every installed application, in no particular order
    public ArrayList<AppsData> getApps() {
        PackageManager pm = context.getPackageManager();
        ArrayList<AppsData> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0))
            apps.add(getAppsData(pm, info));
        return apps;
    }

    // Label to app for each listed package that is installed; the others are skipped
    public HashMap<String, AppsData> getNameOfAppsBasedOnPackages(List<String> packages) {
        PackageManager pm = context.getPackageManager();
        HashMap<String, AppsData> apps = new HashMap<>();
        for (String name : packages) {
            try {
                AppsData data = getAppsData(pm, pm.getApplicationInfo(name, 0));
                // The map is keyed by label, so of two packages with the same label only the later
                // one in the list is kept.
                apps.put(data.appname, data);
            } catch (PackageManager.NameNotFoundException e) {
                printLog("UTIL, not installed " + name);
            }
        }
        return apps;
    }

    public boolean isPackageRunning(String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not running.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // A package matches either the process name or any package loaded into that
                // process.
                if (packageName.equals(process.processName)
                        || (process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName)))
                    return true;
            }
        }
        return false;
    }

    // Scales each colour channel by factor, alpha kept
    public int darker(int color, float factor) {
        // The int cast truncates: a channel of 15 at factor 0.9 gives 13.5, kept as 13.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    // Moves each colour channel factor of the way to 255, alpha kept
    public int lighter(int color, float factor) {
        // E.g. a channel of 100 at factor 0.5 gives 100 + 155 * 0.5 = 177.5, kept as 177. Factor 0
        // keeps the colour, and factor 1 gives channels of 255.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) + (255 - Color.red(color)) * factor),
                (int) (Color.green(color) + (255 - Color.green(color)) * factor),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * factor));
    }

    public void printLog(String message) {
        Log.d(TAG, message);
    }

    // The services run only while the user has Doze on
    public boolean checkToTurnOnService() {
        return PreferenceProfile.getInstance(context).getDozeState();
    }

    // Force-stops each package through one root shell, the commands on its standard input
    public void runForceStopCommand(List<String> packages) {
        try {
            // One su process runs every command; with an empty list, it receives only exit.
            Process su = Runtime.getRuntime().exec("su");
            Writer commands = new OutputStreamWriter(su.getOutputStream());
            for (String name : packages)
                commands.write("am force-stop " + name + "\n");
            // exit and close end su's input so that it finishes, and waitFor blocks until it has,
            // so the packages are stopped by the time this returns.
            commands.write("exit\n");
            commands.close();
            su.waitFor();
        } catch (IOException | InterruptedException e) {
            printLog("UTIL, force stop failed " + e);
        }
    }
}
