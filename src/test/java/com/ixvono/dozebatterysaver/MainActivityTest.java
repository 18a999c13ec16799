/*
 * Robolectric tests that click MainActivity's controls and check what each click leaves behind:
 * stored preferences, intents for HibernateService, and intents for other screens. Each test
 * builds a fresh activity with start(). It then clicks a view and reads the result through helpers
 * inherited from the base case, such as prefs(), nextService() and nextActivity(). Root access and
 * the picked apps are set through those helpers before the activity starts.
 */
package com.ixvono.dozebatterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;

import com.ixvono.dozebatterysaver.activities.DozeAppsActivity;
import com.ixvono.dozebatterysaver.activities.MainActivity;
import com.ixvono.dozebatterysaver.activities.SettingsActivity;
import com.ixvono.dozebatterysaver.services.DozeAccessibilityService;
import com.ixvono.dozebatterysaver.services.HibernateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends DozeTestCase {

    /**
     * setup() takes the activity through create, start and resume, so its views exist and their
     * click listeners are wired before a test clicks them.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithToolbarInAppColourAndStoredDozeState() {
        prefs().storeDozeSate(true);
        MainActivity activity = start();
        int appColour = ContextCompat.getColor(app, R.color.colorPrimary);
        // currentColor is static, so it is read from the class rather than from the activity
        // instance.
        assertEquals(appColour, MainActivity.currentColor.intValue());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(appColour, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switchDoze)).isChecked());
    }

    @Test
    public void dozeSwitchStoresStateAndStartsOrStopsTheService() {
        SwitchCompat dozeSwitch = start().findViewById(R.id.switchDoze);
        dozeSwitch.performClick();
        assertTrue(prefs().getDozeState());
        Intent on = nextService();
        assertEquals(HibernateService.class.getName(), on.getComponent().getClassName());
        // The first click turns the switch on, so the start intent carries no "stop" extra. The
        // second click turns it off and sends an intent that has one.
        assertFalse(on.hasExtra("stop"));

        dozeSwitch.performClick();
        assertFalse(prefs().getDozeState());
        assertTrue(nextService().hasExtra("stop"));
    }

    @Test
    public void hibernateNowWithRootAsksTheServiceToStopAppsNow() throws Exception {
        setRoot(true);
        pick("com.example.a");
        start().findViewById(R.id.bHibernateNow).performClick();
        Intent now = nextService();
        assertEquals(HibernateService.class.getName(), now.getComponent().getClassName());
        assertTrue(now.hasExtra("now"));
        // With root, the work goes to the service alone, so no activity is opened.
        assertNull(nextActivity());
    }

    @Test
    public void hibernateNowWithoutRootOpensTheFirstPickedAppInSettings() {
        MainActivity activity = start();
        activity.findViewById(R.id.bHibernateNow).performClick();
        // With no picked app, the click opens nothing and leaves startedFromDoze false.
        assertNull(nextActivity());
        assertFalse(DozeAccessibilityService.startedFromDoze);

        pick("com.example.a");
        activity.findViewById(R.id.bHibernateNow).performClick();
        Intent details = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The first picked app is opened in the system app-details screen by a "package:" URI. The
        // accessibility service flags are set so it can act on that screen.
        assertEquals("package:com.example.a", details.getDataString());
        assertTrue(DozeAccessibilityService.init);
        assertTrue(DozeAccessibilityService.startedFromDoze);
        assertNull(nextService());
    }

    @Test
    public void dozeAppsControlOpensTheList() {
        start().findViewById(R.id.bDozeApps).performClick();
        assertEquals(DozeAppsActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void settingsControlOpensTheScreenThatStoresTheChosenDelay() {
        start().findViewById(R.id.bSettings).performClick();
        Intent intent = nextActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListPreference scheduler = (ListPreference) settings.findPreference("scheduler");
        // "3" is the value before any choice is made. Clicking row 0 of the preference list opens
        // its choice dialog, where picking position 4 should store "5".
        assertEquals("3", scheduler.getValue());
        settings.getListView().performItemClick(null, 0, 0);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 4, 4);
        // the dismissal that the list posts to the dialog's window, which no looper runs here
        choices.dismiss();
        // Pending work is run before the stored value is read back from the default shared
        // preferences.
        idle();
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(app).getString("scheduler", null));
    }
}
