/*
 * Receives the alarm set by ScreenReceiver.setOnetimeTimer. When checkToTurnOnService() allows, it
 * starts HibernateService with the alarm extra, and that service stops apps only if the screen is
 * off.
 */
package com.ixvono.dozebatterysaver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvono.dozebatterysaver.util.Util;

public class DozeAlarmManager extends BroadcastReceiver {

    public DozeAlarmManager()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(Util.getInstance(context).checkToTurnOnService())
            if(intent != null)
                if(intent.getExtras() != null)
                    if(intent.hasExtra("runService")){
                        Util.getInstance(context).printLog("Doze alarm receiver, starting service alarm");
                        Intent i = new Intent(context, HibernateService.class);
                        i.putExtra("alarm", "");
                        context.startService(i);
                    }


    }
}
