/*
 * Automates the system app details screen to force-stop a queue of packages one by one.
 * hibernateNow opens the details page of the last queued package and sets startedFromDoze, and
 * each resulting Settings window change comes back to onAccessibilityEvent. There it presses the
 * enabled left button, then presses the confirm button in the dialog that follows, then opens the
 * next queued package. When init is set, the first handled event rebuilds the queue from
 * PreferenceProfile, so init and startedFromDoze must both be set before the first Settings screen
 * appears.
 */
package com.ixvono.dozebatterysaver.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ixvono.dozebatterysaver.util.PreferenceProfile;
import com.ixvono.dozebatterysaver.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DozeAccessibilityService extends AccessibilityService {

    private final static String TAG = DozeAccessibilityService.class.getSimpleName();
    /**
     * Packages still to stop, taken from the end by hibernateNow; until an event with init set
     * arrives, it holds the two packages added in onServiceConnected.
     */
    private ArrayList<String> apps;
    /**
     * Events are ignored while this is false; it is cleared when a stop is pressed or skipped, and
     * set again only by hibernateNow.
     */
    public static boolean startedFromDoze = false;
    /**
     * When true, the next handled event rebuilds the queue; clearing it at once makes that rebuild
     * happen once per run.
     */
    public static boolean init = false;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        Util.getInstance(this).printLog(TAG + " Event: " + event.getEventType()+ " " + event.getText());
        Util.getInstance(this).printLog(TAG + " Package name: " + event.getPackageName());

        // Only window-state changes sent by the Settings package that carry a source node are
        // handled, and only while startedFromDoze is set.
        if (null != event.getSource() && event.getPackageName().equals("com.android.settings") &&
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == event.getEventType() &&startedFromDoze) {
            List<AccessibilityNodeInfo>  stop_nodes = null;

            if(init) {
                // A copy, so that the queue shrinks and the stored picks stay whole.
                apps = new ArrayList<String>(PreferenceProfile.getInstance(this).getAll());
                // The first entry of getAll() is left out; for example [a, b, c] becomes [b, c],
                // so c is opened next and then b.
                apps.remove(0);
                init = false;
            }

            // Press the "Force stop" button on the app details screen
            stop_nodes = event.getSource().findAccessibilityNodeInfosByViewId("com.android.settings:id/left_button");
            if (stop_nodes != null && stop_nodes.isEmpty() == false) {
                // Only the first match is used, and only if it is a Button.
                AccessibilityNodeInfo nodeToClick = stop_nodes.get(0);

                if (nodeToClick.getClassName().equals("android.widget.Button")) {
                    if(nodeToClick.isEnabled()) {
                        nodeToClick.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    }
                    else {
                        // A disabled button leaves nothing to confirm, so the screen is left with
                        // Back instead and the next queued app is opened.
                        Util.getInstance(this).printLog(TAG +" Action back");
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        // The flag is cleared before hibernateNow sets it again, so with an empty
                        // queue the service stops reacting to Settings.
                        startedFromDoze = false;
                        if(apps.size()>0)
                            hibernateNow(apps.get(apps.size()-1));
                    }
                    // Returns the node to the pool, so it must not be touched after this line.
                    nodeToClick.recycle();
                }
            }

            stop_nodes = null;

            // Confirmation dialog: the fourth text entry is the label of the confirm button
            if (null != event.getText() && event.getText().size() == 4) {
                // Matches every node whose text contains that label; the loop below clicks only
                // the ones that are Buttons.
                stop_nodes = event.getSource().findAccessibilityNodeInfosByText(event.getText().get(3).toString());
            }


            if (stop_nodes != null && stop_nodes.isEmpty() == false) {
                for (int i = 0; i < stop_nodes.size(); i++)
                {
                    AccessibilityNodeInfo node = stop_nodes.get(i);
                    if (node.getClassName().equals("android.widget.Button")) {
                        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        Util.getInstance(this).printLog(TAG +" hibernating");
                        startedFromDoze = false;
                        // The next package comes from the end of the queue; when the queue is
                        // empty the flag stays false and the run ends.
                        if(apps.size()>0)
                            hibernateNow(apps.get(apps.size()-1));

                    }
                    node.recycle();
                }

            }

        }

    }

    /**
     * Opens the details screen of the given package, whose window change brings the next event,
     * then drops the last queue entry; both callers pass that same last entry.
     */
    private void hibernateNow(String app){

        Util.getInstance(this).printLog(TAG + " Dozing " + app);
        startedFromDoze = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A new task is needed to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:" + app));
        startActivity(intent);
        apps.remove(apps.size()-1);
    }

    private void sendEvent() {
        final AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager.isEnabled()){
            Util.getInstance(this).printLog(TAG + " Sending back event ");

            AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

            accessibilityEvent.setClassName(getClass().getName());
            accessibilityEvent .setPackageName(accessibilityEvent.getPackageName());

            accessibilityEvent.getText()
                    .add("backButtonDoze");
            manager.sendAccessibilityEvent(accessibilityEvent);
        }


    }

    @Override
    public void onServiceConnected() {

        Util.getInstance(this).printLog(TAG + " onServiceConnected");
        // Seeds the queue with two fixed packages; it is replaced from preferences by the first
        // handled event with init set.
        apps = new ArrayList<String>();
        apps.add("com.binzin.playerfree");
        apps.add("ie.donedeal.android");
    }

    @Override
    public void onInterrupt() {

        Util.getInstance(this).printLog(TAG + " onInterrupt");
    }

}
