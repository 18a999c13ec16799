/*
 * Robolectric tests of the hibernation service and what starts it. HibernateService takes one of
 * the extras now, screenNow, alarm or stop. Starting it registers a ScreenReceiver for screen-off,
 * which starts it again with screenNow, and destroying it unregisters that receiver. An alarm to
 * DozeAlarmManager starts it with alarm. Root is DozeTestCase's fake su, whose recorded input
 * shows which apps were force-stopped; alarms are read from the shadow alarm manager, and the
 * scheduler preference sets the alarm delay in minutes.
 */
package com.ixvono.dozebatterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Display;

import com.ixvono.dozebatterysaver.services.DozeAlarmManager;
import com.ixvono.dozebatterysaver.services.HibernateService;
import com.ixvono.dozebatterysaver.services.ScreenReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;

public class HibernationTest extends DozeTestCase {

    private ServiceController<HibernateService> start(String extra) {
        Intent intent = new Intent(app, HibernateService.class).putExtra(extra, "");
        // Creates the service and delivers one start with startId 1; later starts on the same
        // controller pass a new id.
        return Robolectric.buildService(HibernateService.class, intent).create().startCommand(0, 1);
    }

    /** Sends the broadcast and returns the service that its receivers started, if any. */
    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Runs the main looper so that registered receivers get the broadcast.
        idle();
        return nextService();
    }

    private boolean stopped(ServiceController<HibernateService> service) {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** Asserts that the next alarm fires the given minutes after a moment from before on. */
    private ShadowAlarmManager.ScheduledAlarm assertArmed(int minutes, long before) {
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // E.g. 5 minutes is 300000 ms. Subtracting it from the trigger time must give a moment
        // within this call, between before and now.
        long armedAt = alarm.getTriggerAtMs() - minutes * 60 * 1000L;
        assertTrue(minutes + " minutes", armedAt >= before && armedAt <= System.currentTimeMillis());
        return alarm;
    }

    private boolean screenReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (wrapper.getBroadcastReceiver() instanceof ScreenReceiver)
                return wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF);
        return false;
    }

    @Test
    public void nowForceStopsEachPickedAppWithRootOnly() throws Exception {
        pick("com.example.a", "com.example.b", "com.example.c");
        // Storing false for c unpicks it and keeps it out of the commands.
        prefs().storeAppToHibernate("com.example.c", false);
        ServiceController<HibernateService> service = start("now");
        // Without root, now writes nothing to su. With root, the next start stops a and b, leaves
        // the service running and arms no alarm.
        assertEquals("", suInput());

        setRoot(true);
        service.startCommand(0, 2);
        String input = suInput();
        assertTrue(input, input.contains("am force-stop com.example.a\n"));
        assertTrue(input, input.contains("am force-stop com.example.b\n"));
        assertFalse(input, input.contains("com.example.c"));
        assertFalse(stopped(service));
        assertNull(nextAlarm());
    }

    @Test
    public void screenOffStartsTheServiceWhileDozeIsOnAndAppsArePicked() {
        start("now");
        // Starting the service registers the screen-off receiver.
        assertTrue(screenReceiverRegistered());
        // Nothing starts while Doze is off, nor while it is on with no picks; once there is a
        // pick, the receiver starts the service with screenNow.
        assertNull(broadcast(new Intent(Intent.ACTION_SCREEN_OFF)));

        prefs().storeDozeSate(true);
        assertNull(broadcast(new Intent(Intent.ACTION_SCREEN_OFF)));

        pick("com.example.a");
        Intent screenNow = broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(HibernateService.class.getName(), screenNow.getComponent().getClassName());
        assertTrue(screenNow.hasExtra("screenNow"));
    }

    @Test
    public void screenNowStopsAppsArmsTheAlarmAndStopsTheService() throws Exception {
        setRoot(true);
        pick("com.example.a");
        // Scheduler value 4 means 5 minutes, as in the table below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scheduler", "4").commit();
        long before = System.currentTimeMillis();
        ServiceController<HibernateService> service = start("screenNow");
        assertTrue(suInput().contains("am force-stop com.example.a\n"));
        ShadowAlarmManager.ScheduledAlarm alarm = assertArmed(5, before);
        // The alarm's pending intent targets DozeAlarmManager with a runService extra.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DozeAlarmManager.class.getName(), fired.getComponent().getClassName());
        assertTrue(fired.hasExtra("runService"));
        // screenNow stops the service once its work is done, and destroying the service
        // unregisters the receiver.
        assertTrue(stopped(service));
        service.destroy();
        assertFalse(screenReceiverRegistered());
    }

    @Test
    public void schedulerValuesMapToTheirDelays() {
        String[] values = {null, "1", "2", "3", "4", "5", "6"};
        // Unset and 6 both fall back to 3 minutes, 4 and 5 give 5 and 10, and the rest give their
        // own number.
        int[] minutes = {3, 1, 2, 3, 5, 10, 3};
        for (int i = 0; i < values.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scheduler", values[i]).commit();
            long before = System.currentTimeMillis();
            ScreenReceiver.setOnetimeTimer(app);
            assertArmed(minutes[i], before);
        }
    }

    @Test
    public void alarmStartsTheServiceWhileDozeIsOn() throws Exception {
        ScreenReceiver.setOnetimeTimer(app);
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // While Doze is off, the fired alarm starts nothing.
        alarm.operation.send();
        idle();
        assertNull(nextService());

        prefs().storeDozeSate(true);
        // A DozeAlarmManager broadcast without runService starts nothing, even with Doze on.
        assertNull(broadcast(new Intent(app, DozeAlarmManager.class).putExtra("other", "")));

        alarm.operation.send();
        idle();
        // With Doze on, the alarm starts the service with the alarm extra.
        assertTrue(nextService().hasExtra("alarm"));
    }

    @Test
    public void alarmHibernatesAndRearmsOnlyWithTheScreenOff() throws Exception {
        setRoot(true);
        pick("com.example.a");
        // With the screen on, alarm stops no app, arms nothing and leaves the service running.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
        ServiceController<HibernateService> service = start("alarm");
        assertEquals("", suInput());
        assertNull(nextAlarm());
        assertFalse(stopped(service));

        // With the screen off, alarm stops the picks, rearms after the unset default of 3 minutes
        // and stops the service.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        long before = System.currentTimeMillis();
        service = start("alarm");
        assertTrue(suInput().contains("am force-stop com.example.a\n"));
        assertArmed(3, before);
        assertTrue(stopped(service));
    }

    @Test
    public void bootStartsTheServiceOnlyWhileDozeIsOn() {
        // Boot completion starts the service only once Doze is on.
        assertNull(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));

        prefs().storeDozeSate(true);
        assertEquals(HibernateService.class.getName(),
                broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)).getComponent().getClassName());
    }

    @Test
    public void stopStopsTheService() {
        // A start with the stop extra makes the service stop itself at once.
        assertTrue(stopped(start("stop")));
    }
}
