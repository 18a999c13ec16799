/*
 * Process-wide wrapper over three SharedPreferences files. allApps maps package names to whether
 * they are chosen for force-stopping, and preferencesDoze holds the DOZE, intro, add and purchase
 * values. getAll() returns the packages set to true, cached in allApps and rebuilt when the cache
 * is empty or after storeAppToHibernate marks it changed. Writes use apply(), so they reach disk
 * in the background while later reads in this process already see them.
 */
package com.ixvono.dozebatterysaver.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class PreferenceProfile {

    /**
     * Created on the first getInstance call and kept for the process, so the context passed on
     * that first call is the one used afterwards.
     */
    private static PreferenceProfile singleton = null;
    private Context context;
    SharedPreferences settings;
    SharedPreferences settingsAggresiveDoze;
    SharedPreferences settings1;
    ArrayList<String> allApps = new ArrayList<String>() ;
    /**
     * Set by every storeAppToHibernate call so that the next getAll reads the file again.
     */
    boolean changed = false;

    private PreferenceProfile(Context context) {
        this.context=context;
        settings = context.getSharedPreferences("allApps", Context.MODE_PRIVATE);
        settings1 = context.getSharedPreferences("preferencesDoze", Context.MODE_PRIVATE);
        settingsAggresiveDoze = context.getSharedPreferences("preferencesAggresiveDoze", Context.MODE_PRIVATE);
    }

    public static PreferenceProfile getInstance(Context context) {

        if (singleton == null) {
            singleton = new PreferenceProfile(context);
        }
        return singleton;
    }

    public void storeAppToHibernate(String name, boolean action) {

        changed =true;
        Util.getInstance(context).printLog("PREFERENCE, Storing " + name + " "+ action);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, action);
        editor.apply();
    }

    public boolean getApp(String name) {

        // A package that was never stored reads as false.
        boolean value = settings.getBoolean(name, false);
        Util.getInstance(context).printLog("PREFERENCE, Getting " + name + " " + value);
        return value;
    }

    public ArrayList<String> getAll() {

        // An empty cache is rebuilt on every call, so with no app set to true the file is read
        // again each time.
        if(allApps.isEmpty() || changed){
            allApps.clear();
            Map<String,?> allEntries = settings.getAll();
            for(Map.Entry<String,?> entry : allEntries.entrySet()) {
                Util.getInstance(context).printLog("PREFERENCE, map values" + entry.getKey() + ": "  + entry.getValue().toString());
                // Values are parsed through toString, so only a stored true counts; false or any
                // non-boolean value is left out.
                if( Boolean.parseBoolean(entry.getValue().toString()))
                    allApps.add(entry.getKey().toString());
            }
            changed = false;
        }

        // The cached list itself is returned, so a caller that needs to change it works on a copy,
        // as DozeAccessibilityService does.
        return allApps;
    }

    public void storeDozeSate(boolean action) {

        SharedPreferences.Editor editor = settings1.edit();
        editor.putBoolean("DOZE", action);
        editor.apply();
    }

    public boolean getDozeState() {

        return settings1.getBoolean("DOZE", false);
    }

    public void storeIntroSate(boolean action) {

        SharedPreferences.Editor editor = settings1.edit();
        editor.putBoolean("intro", action);
        editor.apply();
    }

    public boolean getIntroState() {

        return settings1.getBoolean("intro", false);
    }

    public void storeAddSate(int action) {

        SharedPreferences.Editor editor = settings1.edit();
        editor.putInt("add", action);
        editor.apply();
    }

    public int getAddState() {
        return settings1.getInt("add", 0);
    }

    public boolean getPurchaseState(){
        return settings1.getBoolean("purchase", false);
    }

    public void savePurchaseState(boolean action) {

        SharedPreferences.Editor editor = settings1.edit();
        editor.putBoolean("purchase", action);
        editor.apply();
    }
}
