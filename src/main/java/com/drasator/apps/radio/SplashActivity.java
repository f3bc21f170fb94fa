/*
 * Shows the splash layout for up to two seconds on a background thread, then opens the portal and
 * finishes. A touch ends the wait early by clearing _active, which the thread checks every 100 ms.
 */
package com.drasator.apps.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class SplashActivity extends Activity {
    /**
     * Volatile because the UI thread writes it and the splash thread reads it.
     */
    protected volatile boolean _active = true;
    protected int _splashTime = 2000; // time to display the splash screen in ms
	private final String _tag = SplashActivity.class.getName();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(_tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // thread for displaying the SplashScreen
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    while(_active && (waited < _splashTime)) {
                        sleep(100);
                        // After a touch the count stops and the loop exits at its next check, so
                        // the wait ends at most 100 ms after the touch.
                        if(_active) {
                            waited += 100;
                        }
                    }
                } catch(InterruptedException e) {
                    // do nothing
                } finally {
                	// In finally so the portal opens even when the sleep is interrupted.
                	startActivity(new Intent(PortalActivity.class.getName()));
                    finish();
                }
            }
        };
        splashThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		Log.i(_tag, "onTouchEvent");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _active = false;
        }
        return true;
    }
}
