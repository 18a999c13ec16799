/*
 * Service that force-stops the apps stored in PreferenceProfile through Util's root command,
 * driven by extras on its start intents. onCreate registers a ScreenReceiver, so a screen-off
 * broadcast restarts it with screenNow. The screenNow and alarm runs call hibernateNow(true),
 * which sets a one-time alarm through ScreenReceiver and stops the service. DozeAlarmManager later
 * brings that alarm back as an alarm start, which repeats the cycle while the screen stays off.
 * The stop extra ends the service, and now force-stops the apps without stopping it.
 */
package com.ixvono.dozebatterysaver.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Display;

import com.ixvono.dozebatterysaver.util.PreferenceProfile;
import com.ixvono.dozebatterysaver.util.Util;
import com.stericson.RootShell.RootShell;

import java.util.ArrayList;

public class HibernateService extends Service {

    private static String TAG = "HIBERNATE Service";
    /**
     * Registered in onCreate and unregistered in onDestroy, so screen-off broadcasts reach it only
     * while the service exists.
     */
    BroadcastReceiver mReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Util.getInstance(this).printLog(TAG +" service started");
        if(intent!= null) {
            // Extras are checked in the order stop, now, screenNow, alarm, and only the first one
            // present is acted on; an intent without extras just keeps the service running.
            if(intent.getExtras() != null ) {
                if (intent.hasExtra("stop")) {
                    Util.getInstance(this).printLog(TAG +" service stopping");
                    stopSelf();
                }
                else if (intent.hasExtra("now")) {
                    Util.getInstance(this).printLog(TAG +" hibernating now");
                    hibernateNow(false);
                }
                else if (intent.hasExtra("screenNow")) {
                    Util.getInstance(this).printLog(TAG + " hibernating screen off now");
                    hibernateNow(true);
                }
                else if (intent.hasExtra("alarm")) {
                    Util.getInstance(this).printLog(TAG + " alarm now");
                    // Display states from DisplayManager need API 20; older versions fall back to
                    // PowerManager.isScreenOn().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        // If the screen is on again when the alarm fires, nothing is stopped and
                        // no new alarm is set, so the cycle waits for the next screen-off.
                        if(!screenOn())
                            hibernateNow(true);
                    }
                    else{
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (!pm.isScreenOn())
                            hibernateNow(true);
                    }
                }
            }
        }

        // Asks the system to recreate the service after it is killed; the recreated service
        // registers its screen receiver again in onCreate.
        return START_STICKY;
    }

    // The screen counts as on when any display is not off
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean screenOn(){
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : dm.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                return true;
            }
        }

        return false;
    }

    private void hibernateNow(boolean kill){

        // Without root nothing is force-stopped, but with kill set the alarm is still set and the
        // service still stops.
        if(RootShell.isRootAvailable()) {
            ArrayList<String> appsToHibernate = PreferenceProfile.getInstance(this).getAll();
            if (appsToHibernate != null)
                if (!appsToHibernate.isEmpty())
                    Util.getInstance(this).runForceStopCommand(appsToHibernate);
        }

        if(kill) {
            // The alarm is set before stopSelf so the cycle goes on; stopping runs onDestroy,
            // which unregisters the screen receiver until the alarm restarts the service.
            ScreenReceiver.setOnetimeTimer(this);
            stopSelf();
            Util.getInstance(this).printLog(TAG +" Stopping service now");
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Util.getInstance(this).printLog(TAG + " Registering Screen OFF receiver now");
        mReceiver = new ScreenReceiver();
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, screenStateFilter);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Any exception from unregistering, such as for a receiver not registered, is caught and
        // ignored.
        try{
            if(mReceiver != null)
                unregisterReceiver(mReceiver);
        }
        catch(Exception e){

        }

    }
}
