/*
 * Checks the Application object's helpers under Robolectric at xhdpi: the px-per-dp value,
 * voice-recognizer detection, the count of trailing loud readings, tracker caching, the
 * developer-page intent and dp conversion. Handlers for intents exist only when offer registers
 * them, so each test controls which activities the package manager can resolve.
 */
package com.fenrivik.soundmeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ApplicationTest {

    /**
     * One Application per test, shared with whatever the app code reads and writes.
     */
    Application app = (Application) RuntimeEnvironment.getApplication();

    static final String MARKET = "market://search?q=pub:ExamplePublisher";
    static final String WEB = "https://play.google.com/store/apps/developer?id=ExamplePublisher";

    /**
     * Registers a default activity for the intent, so resolving that intent finds a handler.
     */
    void offer(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "handler.Activity";
        info.isDefault = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void startSetsPixelsPerDpAndChecksForAVoiceRecognizer() {
        // The xhdpi qualifier gives a density of 2, so one dp is 2 px.
        assertEquals(2.0f, app.fPxPerDp, 0);
        // No recognizer is registered when the application starts, so the flag begins false.
        assertFalse(app.bSupportVoiceRecognizer);

        offer(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        // Calling setSupports again re-queries the package manager and now finds the offered
        // recognizer.
        app.setSupports();
        assertTrue(app.bSupportVoiceRecognizer);
    }

    @Test
    public void countsTheTrailingReadingsAt90OrAbove() {
        assertEquals(0, app.getLast90s());
        // With 85, 92 and 95, the run at the end is 92 and 95, so the count is 2; 89.9 then breaks
        // the run and it drops to 0.
        app.listDecibels.addAll(Arrays.asList(85.0, 92.0, 95.0));
        assertEquals(2, app.getLast90s());
        app.listDecibels.add(89.9);
        assertEquals(0, app.getLast90s());
    }

    @Test
    public void givesOneCachedTrackerPerName() {
        // The same name gives the same instance, and different names give different ones.
        assertSame(app.getTracker(Application.TrackerName.APP_TRACKER), app.getTracker(Application.TrackerName.APP_TRACKER));
        assertNotSame(app.getTracker(Application.TrackerName.APP_TRACKER), app.getTracker(Application.TrackerName.GLOBAL_TRACKER));
        assertNotSame(app.getTracker(Application.TrackerName.GLOBAL_TRACKER), app.getTracker(Application.TrackerName.ECOMMERCE_TRACKER));
    }

    @Test
    public void opensTheDeveloperPageOnTheStoreOrTheWeb() {
        ShadowApplication shadow = shadowOf(app);
        // With activity checking on, an intent that no activity resolves is not recorded as
        // started.
        shadow.checkActivities(true);

        app.goToDeveloperSiteOnGooglePlay();
        // No store or web handler is offered yet, so nothing is started.
        assertNull(shadow.getNextStartedActivity());

        offer(view(WEB));
        app.goToDeveloperSiteOnGooglePlay();
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Uri.parse(WEB), started.getData());
        // The launch needs FLAG_ACTIVITY_NEW_TASK because it comes from the application context,
        // not from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        offer(view(MARKET));
        app.goToDeveloperSiteOnGooglePlay();
        // Once a store handler exists, the market URI is preferred over the web page.
        assertEquals(Uri.parse(MARKET), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void convertsDpToPixels() {
        // 10 dp at 2 px per dp gives 20 px.
        assertEquals(20.0, app.getPxDouble(10), 0);
        assertEquals(0, app.getGraphVal(40));
        app.dDipPx = 2;
        assertEquals(120, app.getGraphVal(40));
    }
}
