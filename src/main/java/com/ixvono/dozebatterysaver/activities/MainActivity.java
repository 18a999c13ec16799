/*
 * Main screen of the app. It reads the stored Doze state into a switch; when the switch changes,
 * it stores the new state and starts HibernateService, adding a "stop" extra when switched off.
 * Its buttons open DozeAppsActivity and SettingsActivity, or hibernate the picked apps now. With
 * root that goes through HibernateService with a "now" extra; without root, the first pick's
 * Settings page is handed to DozeAccessibilityService. The shared currentColor is reset in
 * onCreate and painted on the toolbar and status bar in onResume.
 */
package com.ixvono.dozebatterysaver.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.ixvono.dozebatterysaver.R;
import com.ixvono.dozebatterysaver.services.DozeAccessibilityService;
import com.ixvono.dozebatterysaver.services.HibernateService;
import com.ixvono.dozebatterysaver.util.PreferenceProfile;
import com.ixvono.dozebatterysaver.util.Util;
import com.stericson.RootShell.RootShell;

import java.util.ArrayList;

/**
 * The launcher: turns Doze on and off, hibernates the picked apps now and leads to the other
 * screens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The app colour, read by the other screens for their toolbars. It starts as colorPrimary, so
     * that a screen the system restores in a new process before this one has it too.
     */
    public static Integer currentColor = 0xFF3F51B5;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each time this screen is created, the field is overwritten with the resource value,
        // whatever it held before; onResume then reads it.
        currentColor = ContextCompat.getColor(this, R.color.colorPrimary);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.app_name);

        SwitchCompat dozeSwitch = findViewById(R.id.switchDoze);
        // The stored state is applied before the listener is attached, so restoring it does not
        // fire the listener and start the service.
        dozeSwitch.setChecked(PreferenceProfile.getInstance(this).getDozeState());
        dozeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The state is stored first, so the boot, screen-off and alarm paths, which start
                // the service only while this state is on, follow the switch.
                PreferenceProfile.getInstance(MainActivity.this).storeDozeSate(isChecked);
                Intent intent = new Intent(MainActivity.this, HibernateService.class);
                // HibernateService stops itself when it is started with this extra.
                if(!isChecked)
                    intent.putExtra("stop", "");
                startService(intent);
            }
        });

        findViewById(R.id.bDozeApps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, DozeAppsActivity.class));
            }
        });

        findViewById(R.id.bHibernateNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hibernateNow();
            }
        });

        findViewById(R.id.bSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs in onResume rather than onCreate, so a change made to currentColor while this
        // screen was in the back is shown on return.
        toolbar.setBackgroundColor(currentColor);
        // setStatusBarColor exists from Lollipop on, and the flag lets the window draw the status
        // bar background itself. The bar takes the toolbar colour with each channel times 0.9,
        // e.g. a red channel of 200 gives 180.
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Util.getInstance(this).darker(currentColor, 0.9f));
        }
    }

    /**
     * With root the service force-stops every picked app. Without it, DozeAccessibilityService
     * presses Force stop on each app's Settings page, starting from the first picked app's page.
     */
    private void hibernateNow() {
        // The root path returns here, so the accessibility path below does not also run.
        if(RootShell.isRootAvailable()) {
            Intent intent = new Intent(this, HibernateService.class);
            intent.putExtra("now", "");
            startService(intent);
            return;
        }
        ArrayList<String> apps = PreferenceProfile.getInstance(this).getAll();
        // With nothing picked, no page opens and both flags stay as they were.
        if(!apps.isEmpty()) {
            // Both flags are set before the page opens, so DozeAccessibilityService acts on the
            // Settings window that follows; before that, it ignores Force stop windows.
            DozeAccessibilityService.init = true;
            DozeAccessibilityService.startedFromDoze = true;
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The details page takes a URI of the form package:<name>, e.g. package:com.example.a.
            intent.setData(Uri.parse("package:" + apps.get(0)));
            startActivity(intent);
        }
    }
}
