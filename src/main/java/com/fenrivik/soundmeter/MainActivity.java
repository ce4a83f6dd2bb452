/*
 * Asks for the microphone permission when created and, once it is granted (at once or after the
 * dialog), copies the screen size and density into the shared Application object, turns the meter
 * flag on and starts SoundMeterService. Destroying the activity only clears that flag, and the
 * service reacts to it on its own thread.
 */
package com.fenrivik.soundmeter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Launcher: once the microphone may be used, turns the meter on and starts SoundMeterService
 */
public class MainActivity extends Activity {

	Application app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getApplication();
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			startMeter();
		else
			requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial, or an empty result when the dialog is dismissed, starts nothing and leaves the
		// meter flag false; the request code is not checked.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startMeter();
	}

	void startMeter() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		app.iScreenWidth = metrics.widthPixels;
		app.iScreenHeight = metrics.heightPixels;
		// Until this runs dDipPx stays 0, and getGraphVal gives 0 (ApplicationTest shows 0 for 40,
		// and 120 once it is 2).
		app.dDipPx = app.fPxPerDp;
		// Set before the service starts, because the service's loop runs only while this flag is
		// true.
		app.bActiveMeter = true;
		startService(new Intent(this, SoundMeterService.class));
	}

	@Override
	protected void onDestroy() {
		// The service's loop sees the meter off and ends its thread and itself
		app.bActiveMeter = false;
		super.onDestroy();
	}
}
