/*
 * Robolectric tests of the two app lists. DozeAppsActivity, opened from the main screen's button,
 * shows the picked apps with their state and drops an app on swipe. SelectAppsActivity, opened
 * from its floating button, groups installed apps into running and other, each sorted by label,
 * and stores a pick when ticked. Each list loads on an AsyncTask, so the helpers wait for those
 * tasks and then lay out the RecyclerView before reading rows. What the lists stored is checked by
 * reading the picks back from PreferenceProfile.
 */
package com.ixvono.dozebatterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvono.dozebatterysaver.activities.DozeAppsActivity;
import com.ixvono.dozebatterysaver.activities.MainActivity;
import com.ixvono.dozebatterysaver.activities.SelectAppsActivity;
import com.ixvono.dozebatterysaver.adapters.CardViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppListsTest extends DozeTestCase {

    @Before
    public void installApps() {
        // The apps are installed out of label order so that the sorted rows prove the sorting;
        // setRunning with no packages leaves nothing running.
        install("com.example.c", "Charlie");
        install("com.example.a", "Alpha");
        install("com.example.b", "Bravo");
        setRunning();
    }

    /** Starts the Doze apps list as the main screen's control does. */
    private ActivityController<DozeAppsActivity> openDozeApps() throws Exception {
        // The click only records the intent; building the activity from that intent starts it the
        // way the button asked.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.bDozeApps).performClick();
        ActivityController<DozeAppsActivity> list = Robolectric.buildActivity(DozeAppsActivity.class, nextActivity()).setup();
        // Waits for the loading task and its result on the main thread, so the rows exist when the
        // caller reads them.
        finishTasks();
        return list;
    }

    /** Starts the picker from the Doze apps list's floating button. */
    private SelectAppsActivity openPicker() throws Exception {
        openDozeApps().get().findViewById(R.id.bAddAction).performClick();
        Intent intent = nextActivity();
        // Checks that the floating button targets the picker before starting it.
        assertEquals(SelectAppsActivity.class.getName(), intent.getComponent().getClassName());
        SelectAppsActivity picker = Robolectric.buildActivity(SelectAppsActivity.class, intent).setup().get();
        finishTasks();
        return picker;
    }

    private RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // RecyclerView creates view holders only during layout. A height of 5000 pixels is enough
        // for every row here to be bound, so findViewHolderForAdapterPosition returns no null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    /** Each row as shown: "[header]", or the title and the status text where there is one. */
    private List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView header = row.findViewById(R.id.txtHeader);
            TextView status = row.findViewById(R.id.infoText);
            // Header rows have txtHeader. App rows have a title and, in the Doze list, an infoText
            // status such as Hibernated.
            rows.add(header != null ? "[" + header.getText() + "]"
                    : ((TextView) row.findViewById(R.id.title)).getText() + (status != null ? " " + status.getText() : ""));
        }
        return rows;
    }

    private View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean noAppsShown(Activity activity) {
        return activity.findViewById(R.id.tvNoApps).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pickerShowsEveryAppOnceInItsAlphabeticalGroup() throws Exception {
        // The Running Apps header stays even with nothing running. A running app moves under it
        // and out of Other Apps, so each app appears only once.
        assertEquals(Arrays.asList("[Running Apps]", "[Other Apps]", "Alpha", "Bravo", "Charlie", "Doze"),
                rows(openPicker()));
        setRunning("com.example.c");
        assertEquals(Arrays.asList("[Running Apps]", "Charlie", "[Other Apps]", "Alpha", "Bravo", "Doze"),
                rows(openPicker()));
        setRunning("com.example.c", "com.example.a");
        assertEquals(Arrays.asList("[Running Apps]", "Alpha", "Charlie", "[Other Apps]", "Bravo", "Doze"),
                rows(openPicker()));
    }

    @Test
    public void tickingARowOrItsCheckboxStoresThatApp() throws Exception {
        setRunning("com.example.c");
        SelectAppsActivity picker = openPicker();
        // With Charlie running, the rows are [Running Apps] 0, Charlie 1, [Other Apps] 2, Alpha 3,
        // Bravo 4, Doze 5. So this ticks Bravo by its row and Charlie by its checkbox.
        row(picker, 4).performClick();
        row(picker, 1).findViewById(R.id.switch1).performClick();
        assertEquals(Arrays.asList("com.example.b", "com.example.c"), sortedPicks());

        // Ticking the same two rows the other way round clears both picks, so both the row and the
        // checkbox toggle.
        row(picker, 4).findViewById(R.id.switch1).performClick();
        row(picker, 1).performClick();
        assertEquals(Arrays.asList(), sortedPicks());
    }

    @Test
    public void uncheckingARowForcedCheckedKeepsItUnchecked() throws Exception {
        SelectAppsActivity picker = openPicker();
        CardViewAdapter adapter = (CardViewAdapter) list(picker).getAdapter();
        // Forcing selection 2 checks the Bravo row at position 3 and stores its package at once.
        adapter.setNewForcedSelection(2, true);
        CheckBox bravo = row(picker, 3).findViewById(R.id.switch1);
        assertTrue(bravo.isChecked());
        assertEquals(Arrays.asList("com.example.b"), sortedPicks());

        bravo.performClick();
        // Rebinding shows that the unchecked state lives in the adapter and not only in the old
        // CheckBox view.
        adapter.notifyDataSetChanged();
        assertFalse(((CheckBox) row(picker, 3).findViewById(R.id.switch1)).isChecked());
        assertEquals(Arrays.asList(), sortedPicks());
    }

    /** Holds the app-loading tasks back until the returned latch opens. */
    private CountDownLatch holdTasks() {
        CountDownLatch release = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in queue order, so tasks queued after this
        // blocking one wait for the latch.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
        });
        return release;
    }

    @Test
    public void leavingAListWhileItLoadsClosesItsDialog() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.bDozeApps).performClick();
        // The hold is placed after the click but before setup, so the list's loading task queues
        // behind it and its dialog stays open.
        CountDownLatch release = holdTasks();
        ActivityController<DozeAppsActivity> dozeApps = Robolectric.buildActivity(DozeAppsActivity.class, nextActivity()).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Pausing while the list loads must dismiss the dialog.
        dozeApps.pause();
        assertFalse(loading.isShowing());
        dozeApps.resume();
        // Once the hold opens, the task completes; with no picks, the list shows the no-apps view
        // and no dialog remains.
        release.countDown();
        finishTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(noAppsShown(dozeApps.get()));

        dozeApps.get().findViewById(R.id.bAddAction).performClick();
        release = holdTasks();
        ActivityController<SelectAppsActivity> picker = Robolectric.buildActivity(SelectAppsActivity.class, nextActivity()).setup();
        loading = ShadowDialog.getLatestDialog();
        // The picker is destroyed while its apps still load; the task finishing later must not
        // attach an adapter to the destroyed screen.
        picker.pause().stop().destroy();
        assertFalse(loading.isShowing());
        release.countDown();
        finishTasks();
        assertNull(list(picker.get()).getAdapter());
    }

    private List<String> sortedPicks() {
        // The checks do not depend on PreferenceProfile's order, so a sorted copy is compared.
        List<String> picks = new ArrayList<>(prefs().getAll());
        picks.sort(null);
        return picks;
    }

    @Test
    public void dozeAppsListsInstalledPicksByNameWithTheirState() throws Exception {
        CardViewAdapter.secondHeaderPosition = 1;
        // The apps are picked out of label order, and one of them was never installed, so the list
        // leaves it out. Bravo runs and Alpha does not.
        pick("com.example.b", "com.example.gone", "com.example.a");
        setRunning("com.example.b");
        DozeAppsActivity dozeApps = openDozeApps().get();
        assertEquals(Arrays.asList("[Doze apps]", "Alpha Hibernated", "Bravo Running"), rows(dozeApps));
        assertFalse(noAppsShown(dozeApps));
    }

    @Test
    public void swipingARowRemovesThatAppForGood() throws Exception {
        pick("com.example.b", "com.example.a");
        DozeAppsActivity dozeApps = openDozeApps().get();
        RecyclerView list = list(dozeApps);
        // ItemTouchHelper keeps its callback in this private field and attaches itself as the
        // list's first item decoration. The test therefore swipes by calling the callback
        // directly.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));

        // Row 1 is Alpha; a left swipe removes it from the list and from the stored picks.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals(Arrays.asList("[Doze apps]", "Bravo Hibernated"), rows(dozeApps));
        assertEquals(Arrays.asList("com.example.b"), prefs().getAll());
        assertFalse(noAppsShown(dozeApps));

        // The list is laid out again to bind the remaining row. A right swipe removes that row
        // too, and the no-apps view appears.
        swipe.onSwiped(list(dozeApps).findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT);
        assertEquals(Arrays.asList("[Doze apps]"), rows(dozeApps));
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(noAppsShown(dozeApps));
    }

    @Test
    public void emptyListLeadsToThePickerAndShowsTheNewPickOnReturn() throws Exception {
        ActivityController<DozeAppsActivity> dozeApps = openDozeApps();
        assertTrue(noAppsShown(dozeApps.get()));
        // Stopping the list stands for leaving it for the picker, whose row 3 is Bravo when
        // nothing runs.
        dozeApps.pause().stop();
        row(openPicker(), 3).performClick();
        // Returning reloads the list, which now shows the new pick.
        dozeApps.restart().start().resume();
        finishTasks();
        assertEquals(Arrays.asList("[Doze apps]", "Bravo Hibernated"), rows(dozeApps.get()));
        assertFalse(noAppsShown(dozeApps.get()));
    }
}
