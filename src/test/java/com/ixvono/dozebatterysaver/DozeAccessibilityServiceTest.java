/*
 * Robolectric tests of the non-root hibernate path. MainActivity's Hibernate now button opens the
 * first pick's Settings details page. DozeAccessibilityService, fed synthetic window events from
 * the Settings package, clicks Force stop, then OK in the confirmation, then opens the next pick's
 * page. Each event's source node is a window holding one button, and a shadow makes view-id and
 * text search look through that window's children. The tests check the order of pages, that picks
 * survive, that a disabled button leads to Back and the next app, and that events outside a
 * started run are ignored.
 */
package com.ixvono.dozebatterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ixvono.dozebatterysaver.activities.MainActivity;
import com.ixvono.dozebatterysaver.services.DozeAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@Config(shadows = DozeAccessibilityServiceTest.ShadowWindowNode.class)
public class DozeAccessibilityServiceTest extends DozeTestCase {

    private static final String SETTINGS = "com.android.settings";
    /**
     * View id given to the Force stop button in the events sent here.
     */
    private static final String FORCE_STOP_ID = "com.android.settings:id/left_button";

    /** The system's node search, over the nodes that a window's source node holds. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowWindowNode extends ShadowAccessibilityNodeInfo {
        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++)
                if (viewId.equals(getChild(i).getViewIdResourceName()))
                    found.add(getChild(i));
            return found;
        }

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++)
                if (getChild(i).getText() != null && getChild(i).getText().toString().contains(text))
                    found.add(getChild(i));
            return found;
        }
    }

    private DozeAccessibilityService service;

    @Before
    public void connectService() {
        service = Robolectric.buildService(DozeAccessibilityService.class).create().get();
        // Called by hand to connect the service, as the system would after binding it.
        service.onServiceConnected();
    }

    private AccessibilityNodeInfo button(String viewId, String text, boolean enabled) {
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setClassName("android.widget.Button");
        button.setViewIdResourceName(viewId);
        button.setText(text);
        button.setEnabled(enabled);
        return button;
    }

    private void send(String packageName, int type, AccessibilityNodeInfo node, String... texts) {
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        shadowOf(window).addChild(node);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        // The event texts carry the dialog's strings, as a confirmation window's event would.
        event.getText().addAll(Arrays.asList(texts));
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(window);
        service.onAccessibilityEvent(event);
    }

    private boolean clicked(AccessibilityNodeInfo node) {
        // The shadow records each performAction call made on the node.
        return shadowOf(node).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /** Sends a details page with an enabled Force stop, then its confirmation. */
    private void forceStop() {
        AccessibilityNodeInfo forceStop = button(FORCE_STOP_ID, "Force stop", true);
        send(SETTINGS, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, forceStop);
        assertTrue(clicked(forceStop));
        // This button has no view id, so only its text can identify it.
        AccessibilityNodeInfo ok = button(null, "OK", true);
        send(SETTINGS, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, ok, "Force stop?", "It may misbehave.", "Cancel", "OK");
        assertTrue(clicked(ok));
    }

    private void startFromMainScreen() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.bHibernateNow).performClick();
    }

    @Test
    public void forceStopsEachPickedAppInTurnAndKeepsThePicks() {
        // getAll's order decides which page opens first, so the expectations are taken from it.
        pick("com.example.a", "com.example.b", "com.example.c");
        List<String> picks = new ArrayList<>(prefs().getAll());
        startFromMainScreen();
        assertEquals("package:" + picks.get(0), nextActivity().getDataString());

        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            forceStop();
            Intent details = nextActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            // Because the service starts each page outside any activity, each one needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((details.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            opened.add(details.getData().getSchemeSpecificPart());
            // Hibernating leaves the stored picks unchanged.
            assertEquals(new HashSet<>(picks), new HashSet<>(prefs().getAll()));
        }
        // After the first pick, the next page is the last one in getAll order, then the remaining
        // one: for a, b, c that is a, c, b.
        assertEquals(picks.get(2), opened.get(0));
        assertEquals(new HashSet<>(picks.subList(1, 3)), new HashSet<>(opened));

        forceStop();
        // After the last app no page opens, and a later Force stop window is not clicked, so the
        // run has ended.
        assertNull(nextActivity());
        AccessibilityNodeInfo later = button(FORCE_STOP_ID, "Force stop", true);
        send(SETTINGS, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, later);
        assertFalse(clicked(later));
    }

    @Test
    public void disabledForceStopGoesBackAndOpensTheNextApp() {
        pick("com.example.a", "com.example.b");
        List<String> picks = new ArrayList<>(prefs().getAll());
        startFromMainScreen();
        nextActivity();
        AccessibilityNodeInfo disabled = button(FORCE_STOP_ID, "Force stop", false);
        send(SETTINGS, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, disabled);
        assertFalse(clicked(disabled));
        // Instead of clicking, the service presses Back once and opens the next pick.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        assertEquals("package:" + picks.get(1), nextActivity().getDataString());

        // On the last pick, a disabled button opens nothing and clears startedFromDoze, which ends
        // the run.
        send(SETTINGS, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, disabled);
        assertNull(nextActivity());
        assertFalse(DozeAccessibilityService.startedFromDoze);
    }

    @Test
    public void otherEventsDoNothing() {
        pick("com.example.a", "com.example.b");
        AccessibilityNodeInfo forceStop = button(FORCE_STOP_ID, "Force stop", true);
        // This event is sent before the run starts, while both flags are still false from set-up.
        send(SETTINGS, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, forceStop);
        startFromMainScreen();
        // After the start, a window from another package and a click event are both ignored. The
        // same node shows no click from any of the three sends.
        send("com.example.other", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, forceStop);
        send(SETTINGS, AccessibilityEvent.TYPE_VIEW_CLICKED, forceStop);
        assertFalse(clicked(forceStop));
    }
}
