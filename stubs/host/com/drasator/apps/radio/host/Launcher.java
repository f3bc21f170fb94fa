// Stand-in for the Android host: starts the app's launcher activity under Robolectric with the
// radio server up, opens each started activity that the manifest resolves, binds the declared
// services, idles the main looper and prints what each screen shows until the app goes quiet.
package com.drasator.apps.radio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private static final long QUIET_MILLIS = 5000;

	public static void main(String[] args) throws Exception {
		RadioServer.start();
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		bindServices(app);
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String shown = "";
		int toasts = 0;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
			idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			Activity opened = next == null ? null : open(next);
			screen = opened == null ? screen : opened;
			String now = describe(screen);
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				now += "(toast) " + ShadowToast.getTextOfLatestToast() + "\n";
			}
			if (!now.equals(shown)) {
				System.out.println(now);
				shown = now;
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(100);
		}
	}

	/** Creates each service that the manifest declares and answers bindService with its binder. */
	public static List<Service> bindServices(Application app) throws Exception {
		List<Service> services = new ArrayList<Service>();
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
			// Every service the manifest declares is created here at startup, while Android
			// creates a service only when something starts it or binds to it.
			Service service = Robolectric.buildService(type).create().get();
			// onBind gets null here, where Android passes the Intent that was given to
			// bindService.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
			services.add(service);
		}
		return services;
	}

	/** Starts the activity that the manifest resolves the intent to, or returns null for none. */
	public static Activity open(Intent intent) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			System.out.println("(no activity for " + intent + ")");
			return null;
		}
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		describe(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("(dialog)\n");
			describe(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof Button) {
			out.append("[").append(((Button) view).getText()).append(view.isEnabled() ? "]\n" : "] (disabled)\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append("\n");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
