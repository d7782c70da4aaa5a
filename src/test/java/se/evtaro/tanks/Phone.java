package se.evtaro.tanks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import se.evtaro.tanks.network.connection.ConnectionManager;

/**
 * Plays the phone's part in tests: starts the activities the app asks for, lets time pass for
 * the app's threads and main looper alike, and touches views.
 */
final class Phone {

	/** The request codes of the activities started for a result, by class. */
	private static final Map<String, Integer> sRequestCodes = new HashMap<String, Integer>();

	/** The activities on the back stack, the one in front last. */
	private static final List<ActivityController<?>> sStack = new ArrayList<ActivityController<?>>();

	private Phone() {
	}

	static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		sStack.add(controller);
		return controller.setup();
	}

	/**
	 * Starts the activity that the given one asked for last, which must be of the given type. As
	 * on a phone, the given one pauses first and stops, or goes away if it finished, last.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
		if (forResult != null) {
			sRequestCodes.put(intent.getComponent().getClassName(), forResult.requestCode);
		}
		ActivityController<?> controller = controllerOf(from);
		controller.pause();
		T started = start(type, intent).get();
		if (from.isFinishing()) {
			controller.stop().destroy();
			sStack.remove(controller);
		} else {
			controller.stop();
		}
		return started;
	}

	/**
	 * Takes away the given activity, which has finished, and brings back the one below it, in the
	 * order a phone does: the finished one pauses, the one below restarts, gets the result if it
	 * asked for one and resumes, then the finished one stops and goes.
	 */
	static Activity back(Activity finished) {
		if (!finished.isFinishing()) {
			throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
		}
		ActivityController<?> controller = controllerOf(finished);
		controller.pause();
		sStack.remove(controller);
		ActivityController<?> below = sStack.get(sStack.size() - 1);
		below.restart();
		Integer requestCode = sRequestCodes.remove(finished.getClass().getName());
		if (requestCode != null) {
			shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(),
					shadowOf(finished).getResultIntent());
		}
		below.resume();
		controller.stop().destroy();
		return below.get();
	}

	/** Gives the activity's window the focus, as it gets once it shows. */
	static void focus(Activity activity) {
		controllerOf(activity).windowFocusChanged(true);
	}

	/**
	 * Destroys every activity started, front first, as leaving the app would, so that no game
	 * thread outlives its test.
	 */
	static void closeAll() {
		for (int i = sStack.size() - 1; i >= 0; i--) {
			sStack.get(i).close();
		}
		sStack.clear();
		sRequestCodes.clear();
	}

	private static ActivityController<?> controllerOf(Activity activity) {
		for (ActivityController<?> controller : sStack) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new AssertionError(activity.getClass().getSimpleName() + " is not on the back stack");
	}

	/**
	 * Lets the given milliseconds pass, in real time for the game's threads and on the main
	 * looper's clock.
	 */
	static void run(long ms) {
		for (long t = 0; t < ms; t += 10) {
			sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/**
	 * Runs until the condition holds, failing after the given milliseconds.
	 */
	static void runUntil(long ms, String what, BooleanSupplier condition) {
		for (long t = 0; !condition.getAsBoolean(); t += 10) {
			if (t > ms) {
				throw new AssertionError("timed out waiting for " + what);
			}
			run(10);
		}
	}

	/**
	 * Each test has an application of its own, while the app's connection manager keeps the one
	 * it was first made with; it is made anew, as when the app starts.
	 */
	static void newConnectionManager() {
		try {
			Field manager = ConnectionManager.class.getDeclaredField("sINSTANCE");
			manager.setAccessible(true);
			manager.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws a straight path along y with the finger, from the given x to the other. */
	static void drawPath(View surface, float fromX, float toX, float y) {
		touch(surface, MotionEvent.ACTION_DOWN, fromX, 480 - y);
		for (float x = fromX + 30; x <= toX; x += 30) {
			touch(surface, MotionEvent.ACTION_MOVE, x, 480 - y);
		}
		touch(surface, MotionEvent.ACTION_UP, toX, 480 - y);
	}

	/** The drawable resource the view shows. */
	static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The game's own preferences file. */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Protanks", Context.MODE_PRIVATE);
	}

	/** Delivers one touch event and then recycles it, as the framework does. */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + owner.getClass());
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
