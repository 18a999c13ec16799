/*
 * Lists the apps that PreferenceProfile has stored for hibernation, each as a swipeable card under
 * a single "Doze apps" header. Every onResume starts a fresh LoadApplications task. Its background
 * step fills the sorted map, and its UI-thread step copies that map into dozeApps, builds the
 * adapter and attaches a swipe helper. Toggling a row's check persists through checkChanged.
 * Swiping a row drops it from map, dozeApps and the adapter, then stores false for its package.
 * Toolbar, status bar and button colors follow MainActivity.currentColor on each resume.
 */
package com.ixvono.dozebatterysaver.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvono.dozebatterysaver.R;
import com.ixvono.dozebatterysaver.adapters.CardViewAdapter;
import com.ixvono.dozebatterysaver.util.Data;
import com.ixvono.dozebatterysaver.util.Header;
import com.ixvono.dozebatterysaver.util.PreferenceProfile;
import com.ixvono.dozebatterysaver.util.Util;
import com.software.shell.fab.ActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Registered as the adapter's listener in onPostExecute, so check toggles in the cards arrive at
 * checkChanged.
 */
public class DozeAppsActivity extends AppCompatActivity implements CardViewAdapter.mClickListener {

    private RecyclerView mRecyclerView;
    private CardViewAdapter cardAdapter;
    private LoadApplications loadApplications;
    private ItemTouchHelper itemTouchHelper;
    Toolbar toolbar;
    private static final String TAG = "APPS";
    /**
     * Backing list handed to the adapter; it is filled only in onPostExecute and cleared at the
     * start of each reload.
     */
    private List<Data> dozeApps = new ArrayList<>();
    /**
     * Keyed by the same string shown as a card's title, which is why a swipe can remove entries by
     * title text. It is reassigned on the background thread and read on the UI thread.
     */
    Map<String,Util.AppsData> map;
    TextView noAppsText;
    ActionButton addMore;

    public DozeAppsActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_recyclerview);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle("Doze Mode");
        mRecyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        noAppsText = findViewById(R.id.tvNoApps);

        addMore = findViewById(R.id.bAddAction);

        addMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DozeAppsActivity.this,SelectAppsActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(MainActivity.currentColor != null){
            toolbar.setBackgroundColor(MainActivity.currentColor);
        }

        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar takes the darker shade and the button below repeats it, while presses
            // show a lighter shade.
            window.setStatusBarColor(Util.getInstance(DozeAppsActivity.this).darker(MainActivity.currentColor, 0.9f));
        }

        addMore.setButtonColor(Util.getInstance(DozeAppsActivity.this).darker(MainActivity.currentColor, 0.9f));
        addMore.setButtonColorPressed(Util.getInstance(DozeAppsActivity.this).lighter(MainActivity.currentColor, 0.1f));



        // Both are null on the first resume, since they are only set after a load finishes. On
        // later resumes the old rows are cleared first so the new load does not append duplicates.
        if (cardAdapter != null && map != null){
            map.clear();
            dozeApps.clear();
            cardAdapter.notifyDataSetChanged();
        }
        // An AsyncTask instance can run only once, so each resume builds a new one.
        loadApplications = new LoadApplications();
        loadApplications.execute();

    }

    @Override
    protected void onPause() {
        // The next resume starts a new load, so one still running is dropped with its dialog.
        loadApplications.cancel(true);
        loadApplications.progress.dismiss();
        super.onPause();
    }

    private void getPackages(){
        ArrayList<String> hiberApps = PreferenceProfile.getInstance(DozeAppsActivity.this).getAll();
        HashMap<String, Util.AppsData> hashMap = Util.getInstance(DozeAppsActivity.this).getNameOfAppsBasedOnPackages(hiberApps);
        // Copying into a TreeMap orders rows by the key's natural string order, so "Camera" lists
        // before "Maps", and uppercase initials sort before lowercase ones.
        map = new TreeMap<>(hashMap);
    }

    @Override
    public void checkChanged(String packageName, int position, boolean value) {
        // Persists each toggle right away under the given package name, with no local list update.
        PreferenceProfile.getInstance(DozeAppsActivity.this).storeAppToHibernate(packageName, value);
    }

    /**
     * onPreExecute shows the dialog, doInBackground runs getPackages off the UI thread, and
     * onPostExecute builds the list on the UI thread. A task cancelled in onPause skips
     * onPostExecute and calls onCancelled instead.
     */
    private class LoadApplications extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute, which runs before onPause can reach this field.
         */
        private ProgressDialog progress = null;

        @Override
        protected Void doInBackground(Void... voids) {
            getPackages();
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Rows are added in the TreeMap's sorted key order, with the key as the title and
            // pname as the package.
            for (Map.Entry<String, Util.AppsData> entry : map.entrySet()) {
                String key = entry.getKey();
                Util.AppsData value = entry.getValue();
                dozeApps.add(new Data(key, value.pname, value.icon));
            }

            List<Header> header = new ArrayList<>();
            Header mHeader = new Header();
            mHeader.setHeader("Doze apps");
            header.add(mHeader);

            cardAdapter = new CardViewAdapter(DozeAppsActivity.this, dozeApps, header, 1);
            cardAdapter.setListener(DozeAppsActivity.this);

            mRecyclerView.setAdapter(cardAdapter);
            progress.dismiss();

            ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                    new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                            View v = viewHolder.itemView;
                            TextView title = v.findViewById(R.id.title);
                            TextView packageName = v.findViewById(R.id.packageName);
                            ImageView icon = v.findViewById(R.id.icon);
                            map.remove(title.getText().toString());
                            // List.remove matches by equals, so this only removes an entry if
                            // Data's equals accepts a copy rebuilt from the row's title, package
                            // text and drawable.
                            dozeApps.remove(new Data(title.getText().toString(), packageName.getText().toString(), icon.getDrawable()));
                            // Adapter positions are shifted by the header row
                            cardAdapter.removeItem(viewHolder.getAdapterPosition() - 1);
                            // Emptiness is judged from map rather than the adapter, so the hint
                            // appears once the last keyed app is swiped away.
                            if(map.size() == 0)
                                noAppsText.setVisibility(View.VISIBLE);
                            // A swipe stores false for the package, the same as unchecking the row
                            // through checkChanged.
                            PreferenceProfile.getInstance(DozeAppsActivity.this).storeAppToHibernate(packageName.getText().toString(), false);
                            Toast.makeText(DozeAppsActivity.this, title.getText().toString() + " removed", Toast.LENGTH_SHORT).show();
                        }
                    };
            // Each load replaces the swipe helper of the one before.
            if (itemTouchHelper != null)
                itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(mRecyclerView);

            // Shows the hint when nothing is stored for hibernation, and hides it again when a
            // later load finds apps.
            if (dozeApps.size() == 0){
                noAppsText.setVisibility(View.VISIBLE);
            } else {
                noAppsText.setVisibility(View.GONE);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog appears before the background work starts and is dismissed in
            // onPostExecute or in onPause, whichever comes first.
            progress = ProgressDialog.show(DozeAppsActivity.this, null,
                    "Loading...");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
    
}
