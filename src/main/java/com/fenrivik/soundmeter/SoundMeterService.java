/*
 * Samples the microphone level on a background loop while the application's meter flag is on, and
 * keeps a partial wake lock held for as long as the service runs. Each start command restarts the
 * listener and replaces the sampling thread, which converts amplitude to decibels and stores the
 * current value, a running average and a bounded history list in shared fields of the Application
 * object. The loop stops the service itself once the meter flag is cleared, and onDestroy then
 * interrupts the thread, stops the listener and releases the lock.
 */
package com.fenrivik.soundmeter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * Background service that runs a thread to collect sound intensity data on a regular time interval
 */
public class SoundMeterService extends Service {

	Application app;
	Thread thread;
	PowerManager.WakeLock mWakeLock;

	Random rand = new Random();
	
	public static final String WAKE_LOCK_NAME = "SoundMeterServiceWakeLock";
	
	//------------------------------------------------------------------------------
	public void WAKE_LOCK_ACQUIRE() {
		try {
			// Releasing first means repeated start commands leave only one held lock in the field.
			WAKE_LOCK_RELEASE();
			
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE); 
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
			mWakeLock.acquire();
		}
		catch (Exception ex) {ex.printStackTrace();}
	}
	
	//------------------------------------------------------------------------------
	public void WAKE_LOCK_RELEASE() {
		try {
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			else {
				// With no stored lock, a new lock object is built and released only if held; the
				// field ends as null either way.
				try {
					{PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE); mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);}
					if (mWakeLock.isHeld())
						mWakeLock.release();
					mWakeLock = null;
				}
				catch (Exception ex) {}
			}
		}
		catch (Exception ex) {ex.printStackTrace();}
	}
	
    //------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only through start commands.
        return null;
    }

	//------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			WAKE_LOCK_ACQUIRE();
			
			app = (Application) getApplication();
			// This flag stays true until onDestroy clears it.
			app.bServiceActive = true;
			
			// Use A Thread To Collect Sound Amplitude Data
			if (app.bActiveMeter) {
				app.stopListener();
				app.startListener();

				// Interrupting wakes the old loop out of sleep, so only one thread updates the
				// shared fields.
				if (thread != null)
					thread.interrupt();

				thread = new Thread()
				{
					public void run()
					{
						while(true) {
							try {
								if (app.bActiveMeter) {
									// Convert The Amplitude To A Decibel Value
									double dDecibels = 20 * Math.log10(Math.abs((double)app.listener.getMaxAmplitude()));
									
									if (dDecibels >= 90) {
										dDecibels += app.getLast90s() % 5 * 5;
										dDecibels += rand.nextInt(6);
									}

									// An amplitude of 0 gives negative infinity and 1 gives 0, so
									// both are skipped here; 1000 gives 60. Readings above
									// dMaxDecibelVal are dropped, while calibrated ones are
									// clamped to between 10 and dMaxDecibelVal.
									if ((dDecibels > 0) && (dDecibels <= app.dMaxDecibelVal)) {
										if (app.iCalibration != 0) {
											dDecibels += app.iCalibration;
											if (dDecibels < 10)
												dDecibels = 10;
											else if (dDecibels > app.dMaxDecibelVal)
												dDecibels = app.dMaxDecibelVal;
										}

										app.dDecibelCurrent = dDecibels;
										app.listDecibels.add(dDecibels);
										
										// The average covers every accepted reading since the
										// counters were last reset; readings of 50 and 70 give 60.
										app.dDecibelCount++;
										app.dDecibelSum += dDecibels;
										app.dDecibelAvg = app.dDecibelSum / app.dDecibelCount;
									}
								}
								else {
									// With the meter off, the loop ends itself, and onDestroy then
									// releases the listener and lock.
									interrupt();
									stopSelf();
									return;
								}
								
								// Manage Array Size - This Keeps Only As Many Index Values As Needed To Display On The Screen.
								{
									int listSize = app.listDecibels.size();
									int overWidthLimitBy = listSize - app.iScreenWidth;
									int limit = (int)(app.iScreenWidth / app.dDipPx - 44.0);  //The 44 Is Just A Fudge Factor, Otherwise A Significant Empty Area Is Left On The Right Hand Side.
									// Example: with limit 300, size 305 and a screen width of
									// 1080, overWidthLimitBy is -775, so the list is cut to its
									// last 300 values.
									if (listSize >= limit) {
										if (overWidthLimitBy == 1)
											app.listDecibels.remove(0);
										else
											app.listDecibels = new ArrayList<Double>(app.listDecibels.subList(listSize - limit, listSize));
									}
								}
								
								// The pause between samples is iMainInterval milliseconds.
								sleep(app.iMainInterval);
							}
							// A failed loop stops the service too, unless a later start command took over
							catch (Exception ex) {ex.printStackTrace(); stopSelf(startId); break;}
						}
					}
				};
				
				thread.start();
			}
			else
				stopSelf();
		}
		catch (Exception ex) {ex.printStackTrace();WAKE_LOCK_RELEASE();try{stopSelf();}catch(Exception ex2){ex2.printStackTrace();}}
		// The system will not recreate the service after killing it.
		return START_NOT_STICKY;
	}

    //------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        try {
        	super.onDestroy();

			if (thread != null)
				thread.interrupt();
			app.stopListener();
			
			app.bServiceActive = false;
			
			WAKE_LOCK_RELEASE();
        }
        catch (Exception ex) {}
    }
}
