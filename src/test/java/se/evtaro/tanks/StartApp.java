/*
 * The launcher activity is found from the package manager. The loop then builds each activity that
 * the last one started, and the final activity's visible views and options menu titles are
 * printed. The classOf helper turns an intent into an activity class, and print walks the view
 * tree.
 */
package se.evtaro.tanks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

import se.evtaro.tanks.config.LocalConfig;

/**
 * Starts the app as the phone's launcher would, lets it run for three seconds, starting each
 * activity the app asks for, and prints the screen then showing. Run it with the README's start
 * command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// WiFi players announce themselves on this machine, not on the network.
		LocalConfig.MULTICAST_GROUP = "127.0.0.1";
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("se.evtaro.tanks");
		// Finds the activity declared for MAIN with the LAUNCHER category in this package and
		// points the intent at it.
		String launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name;
		intent.setClassName("se.evtaro.tanks", launcher);
		Activity activity = null;
		// Thirty steps of 100 ms; a new activity is built only in a step where the previous
		// activity asked to start one.
		for (int ms = 0; ms < 3000; ms += 100) {
			if (intent != null) {
				activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// getNextStartedActivity returns null when nothing was started, so the next step only
			// idles the looper.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		System.out.println("Showing " + activity.getClass().getName());
		print(activity.getWindow().getDecorView(), "  ");
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("  menu item: " + menu.getItem(i).getTitle());
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view, String indent) {
		// An invisible view is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String state = view.isEnabled() ? "enabled" : "disabled";
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + " \""
					+ ((TextView) view).getText() + "\" " + state);
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// A resource id of 0 means the drawable came from no resource, so it prints as
			// "(bitmap)".
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			System.out.println(indent + "image " + (res > 0
					? view.getResources().getResourceEntryName(res) : "(bitmap)") + " " + state);
		}
		if (view instanceof ViewGroup) {
			// Children print with the same indent, so the output is a flat list in tree order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
