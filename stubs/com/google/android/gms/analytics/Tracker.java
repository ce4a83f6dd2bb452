// Stand-in for Google's analytics tracker: it records and sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    /**
     * Does nothing here, unlike the real tracker, which turns on advertising-ID collection.
     */
    public void enableAdvertisingIdCollection(boolean enable) {
    }
}
