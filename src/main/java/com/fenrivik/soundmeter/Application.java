/*
 * Holds the app-wide state shared across the sound meter: the active listener, the decibel history
 * and running statistics, calibration, and screen and density metrics. onCreate fills in the
 * pixels-per-dp factor and checks for speech recognition support. startListener and stopListener
 * create, start and stop the SoundMeterListener. getTracker builds each analytics tracker on first
 * request and caches it by name.
 */
package com.fenrivik.soundmeter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.util.TypedValue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Application extends android.app.Application {
    public static enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
    }

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    public static int GENERAL_TRACKER = 0;

    /**
     * Null until startListener runs.
     */
    public SoundMeterListener listener;
    public boolean bActiveMeter = false;
    public boolean bServiceActive = false;
    public boolean bSupportVoiceRecognizer = false;
    public float fPxPerDp = 0;
    /**
     * getLast90s reads this history with the newest reading at the end.
     */
    public ArrayList<Double> listDecibels = new ArrayList<Double>();

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public int iScreenWidth = 0;
    public int iScreenHeight = 0;
    public int iMainInterval = 200;
    public double dDipPx = 0;
    public double dMaxDecibelVal = 120;
    public double dDecibelCurrent = 0, dDecibelMin = 0, dDecibelMax = 0,
            dDecibelAvg = 0, dDecibelSum = 0, dDecibelCount = 0;
    public int iCalibration = 0;

    // Counts the trailing run of readings at or above 90 dB
    public int getLast90s() {
        try {
            int iCount = 0;
            // Walks back from the newest reading. For example, [95, 80, 92, 91] counts 91 and 92,
            // stops at 80 and returns 2. An empty list returns 0.
            for (int i = listDecibels.size() - 1; i >= 0; i--) {
                if (listDecibels.get(i) >= 90.0)
                    iCount++;
                else
                    break;
            }
            return iCount;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Synchronized so that concurrent first calls for the same name build only one tracker.
     * APP_TRACKER is built from the property id, GLOBAL_TRACKER from its XML config, and any other
     * name from the ecommerce config.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            t.enableAdvertisingIdCollection(true);

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Gives the pixels in one dp for this display. At density 2 it is 2.0, so getPxDouble(10)
        // returns 20.
        fPxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        setSupports();
    }

    int getGraphVal(double dVal) {
        // dDipPx starts at 0, so this returns 0 until it is assigned. With dVal 60 and dDipPx 2 it
        // gives 180, with any fraction truncated.
        return (int) (dVal * 1.5 * dDipPx);
    }

    public void startListener() {
        try {
            listener = new SoundMeterListener(this);
            listener.start();
        } catch (Exception e) {
            // A microphone that can't start fails the service's start, which then stops the service
            throw e;
        }
    }

    public double getPxDouble(double dVal) {
        return (dVal * fPxPerDp);
    }

    public void stopListener() {
        try {
            // Any exception is swallowed, including the one thrown when startListener never ran
            // and listener is null.
            listener.stop();
        } catch (Exception e) {
        }
    }

    public void goToDeveloperSiteOnGooglePlay() {
        try {
            // Tries the store app's scheme first. If no activity handles it, the web page is
            // opened instead. If neither can be opened, nothing happens. NEW_TASK is required
            // because the launch comes from the Application context rather than an Activity.
            Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExamplePublisher");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
            }
        }
    }

    public void setSupports() {
        PackageManager pm = getPackageManager();
        // Speech recognition counts as supported only when at least one activity resolves the
        // recognize-speech intent.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        bSupportVoiceRecognizer = (activities.size() > 0);
    }
}
