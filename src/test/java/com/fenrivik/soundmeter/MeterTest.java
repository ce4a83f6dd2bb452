/*
 * Runs MainActivity and SoundMeterService together under Robolectric, with the microphone replaced
 * by a tone source whose peak each test sets. The service writes its readings into the shared
 * Application fields from its own thread, so the tests poll those fields with await and join that
 * thread in stop before reading history. A test launches the activity, then runs the service from
 * the intent the activity started.
 */
package com.fenrivik.soundmeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {

    Application app = (Application) RuntimeEnvironment.getApplication();
    ServiceController<SoundMeterService> service;

    // The microphone hears a steady tone whose samples swing between peak and -peak
    static volatile short peak;

    @Before
    public void setUp() {
        // Set before each service is built, so the loop cycles fast enough for the five-second
        // waits.
        app.iMainInterval = 1;
        // Every AudioRecord reads from this source, so getMaxAmplitude returns exactly peak;
        // because peak is volatile, a test can change it while the service thread reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) (i % 2 == 0 ? peak : -peak);
                return size;
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // Ends the service thread so it can't outlive its test and write into the next one's
        // readings.
        if (service != null)
            stop();
    }

    ActivityController<MainActivity> launch(int tone) {
        peak = (short) tone;
        // The permission is granted before the activity is built, so onCreate starts the meter
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // Runs the service with the intent that MainActivity started it with
    void runService() {
        // Pops the intent MainActivity started, then creates the service and sends it start id 1.
        service = Robolectric.buildService(SoundMeterService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    void stop() throws InterruptedException {
        app.bActiveMeter = false;
        // Waits for at most five seconds; the loop ends once it sees the flag false.
        service.get().thread.join(5000);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and returns on timeout as well, so callers assert the condition again.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            Thread.sleep(5);
    }

    @Test
    public void launchingTheMeterTurnsTheMicrophoneIntoDecibels() throws InterruptedException {
        launch(0);
        assertEquals(SoundMeterService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runService();
        Thread.sleep(100);
        // A peak of 0 adds no readings.
        assertTrue(app.listDecibels.isEmpty());

        peak = 1000;
        await(() -> app.listDecibels.size() >= 3);
        assertTrue(app.listDecibels.size() >= 3);
        // A peak of 1000 gives 20 × log10(1000) = 60 dB, so both the current and average readings
        // are 60.
        assertEquals(60, app.dDecibelCurrent, 1e-9);
        assertEquals(60, app.dDecibelAvg, 1e-9);

        // A second start command while the meter runs releases the microphone it replaces
        SoundMeterListener first = app.listener;
        service.startCommand(0, 2);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.recorder.getState());
    }

    @Test
    public void theMeterStartsOnlyOnceTheMicrophoneIsAllowed() {
        // No permission was granted, so onCreate only asks for it and starts nothing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(app.bActiveMeter);

        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(app.bActiveMeter);
    }

    @Test
    public void closingTheMeterStopsTheServiceAndReleasesTheWakeLock() throws InterruptedException {
        ActivityController<MainActivity> activity = launch(1000);
        runService();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(app.bServiceActive);
        assertTrue(lock.isHeld());

        activity.destroy();
        // Destroying the activity clears bActiveMeter; the loop ends and the service stops itself.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service releases the wake lock and clears bServiceActive.
        service.destroy();
        assertFalse(app.bServiceActive);
        assertFalse(lock.isHeld());

        // A microphone that fails mid-run ends the loop, and the service stops itself too
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                throw new IllegalStateException("microphone lost");
            }
        });
        launch(1000);
        runService();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void calibrationShiftsReadingsAndClampsThemTo10Through120() throws InterruptedException {
        launch(1000);
        // 60 + 10 = 70; 60 - 55 = 5 is raised to 10; 60 + 70 = 130 is capped at 120.
        int[][] offsetAndReading = {{10, 70}, {-55, 10}, {70, 120}};
        runService();
        for (int[] c : offsetAndReading) {
            app.iCalibration = c[0];
            // Exact equality works because Math.log10(1000) is exactly 3, so each reading is a
            // whole number.
            await(() -> app.dDecibelCurrent == c[1]);
            assertEquals("offset " + c[0], c[1], app.dDecibelCurrent, 0);
        }
    }

    @Test
    public void loudReadingsGetABoostThatGrowsWithTheLoudRun() throws InterruptedException {
        // A full-scale tone gives 20 × log10(32767) ≈ 90.3 dB, so every reading is 90 or above.
        launch(Short.MAX_VALUE);
        runService();
        await(() -> app.dDecibelCount >= 6);
        stop();
        // The run of readings at 90 or above before each one, modulo 5, times 5, plus 0 to 5
        double fullScale = 20 * Math.log10(Short.MAX_VALUE);
        for (int i = 0; i < 6; i++) {
            // Reading 0 follows a run of 0 and reading 5 follows a run of 5, which wraps to a
            // boost of 0; six readings are needed to see that wrap.
            double random = app.listDecibels.get(i) - fullScale - 5 * (i % 5);
            assertTrue("reading " + i, random > -1e-9 && random < 5 + 1e-9);
            assertEquals("reading " + i, Math.rint(random), random, 1e-9);
        }
    }

    @Test
    public void historyKeepsOnlyThePointsThatFitOnScreen() throws InterruptedException {
        launch(1000);
        app.iScreenWidth = 150;
        app.dDipPx = 2; // 150 / 2 - 44 = 31 points
        runService();
        // Going past 40 readings makes sure trimming happened, while dDecibelCount keeps counting
        // every reading.
        await(() -> app.dDecibelCount > 40);
        stop();
        assertEquals(31, app.listDecibels.size());
        assertTrue(app.dDecibelCount > 40);
    }
}
