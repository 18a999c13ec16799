/*
 * Base class of the Robolectric tests. Before each test, it drops the cached PreferenceProfile and
 * Util singletons, clears the two DozeAccessibilityService flags and removes root. It then offers
 * helpers to install apps in the shadow package manager, mark apps running, store picks, fake
 * root, and read back started activities and services. finishTasks lets tests wait for the lists'
 * AsyncTasks.
 */
package com.ixvono.dozebatterysaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.ixvono.dozebatterysaver.services.DozeAccessibilityService;
import com.ixvono.dozebatterysaver.util.PreferenceProfile;
import com.ixvono.dozebatterysaver.util.Util;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Shared set-up: fresh singletons, apps installed and running, and root as a fake "su" on the
 * only folder of the test JVM's PATH (the pom sets it), which records what it reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DozeTestCase {

    /**
     * PATH is taken as a single folder, which is where su is found when the app runs it.
     */
    protected static final File SU = new File(System.getenv("PATH"), "su");
    protected static final File SU_INPUT = new File(System.getenv("PATH"), "su-input");
    protected Application app;

    @Before
    public void resetState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singletons are reset through their private fields, so each test gets instances bound
        // to its own application and preferences.
        for (Class<?> holder : new Class<?>[] {PreferenceProfile.class, Util.class}) {
            Field singleton = holder.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        // These static flags would otherwise carry a hibernate run from one test into the next.
        DozeAccessibilityService.init = false;
        DozeAccessibilityService.startedFromDoze = false;
        setRoot(false);
    }

    protected void setRoot(boolean root) throws Exception {
        SU.delete();
        SU_INPUT.delete();
        if (root) {
            SU.getParentFile().mkdirs();
            // The script appends its standard input to su-input, so commands from several su runs
            // add up, e.g. am force-stop com.example.a followed by exit.
            Files.writeString(SU.toPath(), "#!/bin/sh\n/bin/cat >> " + SU_INPUT + "\n");
            SU.setExecutable(true);
        }
    }

    /** What the fake su read on its standard input, "" when it never ran. */
    protected String suInput() throws Exception {
        return SU_INPUT.exists() ? Files.readString(SU_INPUT.toPath()) : "";
    }

    protected PreferenceProfile prefs() {
        return PreferenceProfile.getInstance(app);
    }

    protected void pick(String... packages) {
        for (String name : packages)
            prefs().storeAppToHibernate(name, true);
    }

    protected void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected void setRunning(String... packages) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : packages)
            processes.add(new ActivityManager.RunningAppProcessInfo(name, 1, new String[] {name}));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main looper. */
    protected void finishTasks() throws Exception {
        // This task is queued behind every task already on the serial executor, so it completes
        // only after them. The 10-second limit turns a task stuck on a held latch into a failure
        // rather than a hang.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        // Those tasks post their results to the main looper, which idle then runs.
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextService() {
        // Pops the next recorded start, or null when there is none.
        return shadowOf(app).getNextStartedService();
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
