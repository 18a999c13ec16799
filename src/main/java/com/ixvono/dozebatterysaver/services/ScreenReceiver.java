/*
 * Has two roles. As a receiver registered by HibernateService, it turns a screen-off broadcast
 * into a screenNow start of that service, when checkToTurnOnService() allows and at least one app
 * is chosen in PreferenceProfile. As a helper, it sets the one-shot wake-up alarm that
 * DozeAlarmManager receives, with a delay read from the scheduler preference through getScheduler.
 */
package com.ixvono.dozebatterysaver.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ixvono.dozebatterysaver.util.PreferenceProfile;
import com.ixvono.dozebatterysaver.util.Util;

public class ScreenReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context,Intent intent)
    {
        Util.getInstance(context).printLog("Screen receiver");
        if(Util.getInstance(context).checkToTurnOnService()) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Util.getInstance(context).printLog("Screen receiver, Screen OFF Starting service ");
                if(!PreferenceProfile.getInstance(context).getAll().isEmpty()) {
                    Intent intentA = new Intent(context, HibernateService.class);
                    intentA.putExtra("screenNow", "");
                    context.startService(intentA);
                }
            }
        }
    }

    public static void setOnetimeTimer(Context context){

        // An unset preference gives "3", which is three minutes.
        String scheduler = PreferenceManager.getDefaultSharedPreferences(context).getString("scheduler", "3");

        Util.getInstance(context).printLog("Screen receiver, Setting timer in 3 minutes to start the service");
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, DozeAlarmManager.class);
        i.putExtra("runService", Boolean.TRUE);
        // Request code 0 and an identical intent every time give the same PendingIntent, so each
        // new alarm replaces the pending one instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // Wakes the device at that wall-clock time; for example, scheduler "4" gives 5 × 60 × 1000
        // = 300000 ms from now.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(getScheduler(scheduler, context)*60*1000), pi);
    }

    // Maps the scheduler preference value to a delay in minutes
    static int getScheduler(String scheduler, Context context){
        // Any unknown value keeps 3 minutes; "4" and "5" map to 5 and 10 minutes, not to their own
        // numbers.
        int time = 3;
        if(scheduler.contentEquals("1"))
            time = 1;
        else if(scheduler.contentEquals("2"))
            time = 2;
        else if(scheduler.contentEquals("3"))
            time = 3;
        else  if(scheduler.contentEquals("4"))
            time = 5;
        else  if(scheduler.contentEquals("5"))
            time = 10;

        Util.getInstance(context).printLog("Screen receiver, Scheduled time is " + time);

        return time;
    }
}
