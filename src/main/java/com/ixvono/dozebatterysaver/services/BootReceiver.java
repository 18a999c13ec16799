/*
 * Starts HibernateService with no extras when Util.checkToTurnOnService() allows, so the started
 * service only registers its screen-off receiver and waits for that broadcast.
 */
package com.ixvono.dozebatterysaver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvono.dozebatterysaver.util.Util;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(Util.getInstance(context).checkToTurnOnService()){
            Util.getInstance(context).printLog("BOOT Starting DOZE service");
            Intent i = new Intent(context, HibernateService.class);
            context.startService(i);
        }

    }
}
