/*
 * Shows the installed apps in two groups, running and not running, and lets the user tick which
 * ones are stored for hibernation. onCreate sets up the toolbar and list and starts
 * LoadApplications. That task fetches and sorts the app list off the UI thread, then splits it by
 * running state and hands it to a CardViewAdapter in mode 2 with two headers. Checkbox changes
 * come back through checkChanged and are written to PreferenceProfile. onResume recolors the
 * toolbar and status bar from MainActivity.currentColor.
 */
package com.ixvono.dozebatterysaver.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixvono.dozebatterysaver.R;
import com.ixvono.dozebatterysaver.adapters.CardViewAdapter;
import com.ixvono.dozebatterysaver.util.Data;
import com.ixvono.dozebatterysaver.util.Header;
import com.ixvono.dozebatterysaver.util.PreferenceProfile;
import com.ixvono.dozebatterysaver.util.Util;
import com.software.shell.fab.ActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the adapter's click listener, so every checkbox change reported by a row ends up in
 * checkChanged.
 */
public class SelectAppsActivity extends AppCompatActivity implements CardViewAdapter.mClickListener {

    private static final String TAG = "APPS";
    Toolbar toolbar;

    /**
     * Filled on the UI thread in onPostExecute, from the sorted app list, so each group stays
     * alphabetical.
     */
    private List<Data> otherApps = new ArrayList<>();
    private List<Data> runningApps = new ArrayList<>();

    /**
     * Running apps first, then the others; this order is what makes secondHeaderPosition land
     * between the two groups.
     */
    private List<Data> allTogetherApps = new ArrayList<>();

    /**
     * Replaced by getPackages on the background thread and read in onPostExecute, which AsyncTask
     * runs after doInBackground finishes.
     */
    private ArrayList<Util.AppsData> apps = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private CardViewAdapter cardAdapter;
    private LoadApplications loadApplications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_recyclerview);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setTitle("All Apps");
        }

        mRecyclerView = findViewById(R.id.recyclerView);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(SelectAppsActivity.this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The list's own size does not depend on how many rows the adapter holds.
        mRecyclerView.setHasFixedSize(true);

        ActionButton bAddAction = findViewById(R.id.bAddAction);
        // The shared layout's add button has no role on this screen.
        bAddAction.setVisibility(View.GONE);

        // Kept in a field so onDestroy can cancel it.
        loadApplications = new LoadApplications();
        loadApplications.execute();
    }

    @Override
    protected void onDestroy() {
        // A load still running would finish on this closed screen, so it is dropped with its
        // dialog.
        loadApplications.cancel(true);
        loadApplications.progress.dismiss();
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Done on every resume, so a color changed on another screen applies when the user comes
        // back here.
        toolbar.setBackgroundColor(MainActivity.currentColor);
        // setStatusBarColor exists only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Util.getInstance(this).darker(MainActivity.currentColor, 0.9f));
        }
    }

    /**
     * Runs on the background thread and sorts in place with the case-insensitive label comparator.
     */
    private void getPackages() {
        apps = Util.getInstance(this).getApps();
        Collections.sort(apps, new AlPhabeticalComparator());
    }

    @Override
    public void checkChanged(String packageName, int whichApp, boolean isChecked) {
        // Only the package name and state are stored; the position argument is not used.
        PreferenceProfile.getInstance(this).storeAppToHibernate(packageName, isChecked);
    }

    /**
     * AsyncTask runs onPreExecute (shows the dialog), then doInBackground (loads), then
     * onPostExecute (builds the list and dismisses the dialog), with both ends on the UI thread.
     */
    private class LoadApplications extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;
        @Override
        protected Void doInBackground(Void... params) {
            getPackages();
            return null;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();

        }
        @Override
        protected void onPostExecute(Void result) {
            for(int i=0; i<apps.size(); i++) {
                // The running check is made once per app here, on the UI thread.
                if(Util.getInstance(SelectAppsActivity.this).isPackageRunning(apps.get(i).pname))
                    runningApps.add(new Data(apps.get(i).appname, apps.get(i).pname, apps.get(i).icon));
                else
                    otherApps.add(new Data(apps.get(i).appname, apps.get(i).pname, apps.get(i).icon));
            }
            // Static and read by every CardViewAdapter, so it must be set before the adapter is
            // created. The row at this position becomes the second header; for example, with 3
            // running apps, position 4 is the "Other Apps" header.
            CardViewAdapter.secondHeaderPosition = runningApps.size() + 1;
            allTogetherApps.addAll(runningApps);
            allTogetherApps.addAll(otherApps);
            List<Header> headers = new ArrayList<>();
            Header headerApp =new Header();
            headerApp.setHeader("Running Apps");
            Header headerApp2 =new Header();
            headerApp2.setHeader("Other Apps");
            headers.add(headerApp);
            headers.add(headerApp2);

            // Mode 2 selects the checkbox row layout and enables the second header.
            cardAdapter =new CardViewAdapter(SelectAppsActivity.this, allTogetherApps, headers,2);

            cardAdapter.setListener(SelectAppsActivity.this);
            mRecyclerView.setAdapter(cardAdapter);
            // Dismissed only after the adapter is attached, so the dialog covers the whole build.
            progress.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Created here and kept in the field that onDestroy also dismisses.
            progress = ProgressDialog.show(SelectAppsActivity.this, null,"Loading...");
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    public static class AlPhabeticalComparator implements Comparator<Util.AppsData> {
        @Override
        public int compare(final Util.AppsData info1, final Util.AppsData info2) {
            // Both labels are uppercased first, so "apple" and "Banana" compare as "APPLE" and
            // "BANANA" and case does not split the order.
            return info1.appname.toUpperCase().compareTo(info2.appname.toUpperCase());
        }
    }

}
