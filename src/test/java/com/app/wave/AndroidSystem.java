package com.app.wave;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

/**
 * Plays Android's part under Robolectric, for the tests and the launcher: it starts the activities
 * and services that the app asks for, keeps the activity stack (pausing the one below, finishing,
 * CLEAR_TOP, CLEAR_TASK, results back to the caller) and stops services, so that the app runs on
 * its own.
 * Intents for other apps (camera, contact editor, share) are only recorded in {@link #external}.
 */
public class AndroidSystem {

	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	public final List<Intent> external = new ArrayList<Intent>();
	/** Called with each activity that comes to the top. */
	public Consumer<Activity> onTop = a -> { };

	private final Map<Activity, IntentForResult> startedForResult = new HashMap<Activity, IntentForResult>();
	private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
	private Activity anyActivity;
	private Activity lastTop;
	private int startId;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private static AndroidSystem running;

	/**
	 * The app's static state (the running SIP service, the main screen's instance) outlives a test
	 * in the same JVM, so the previous test's activities and services are ended first, as a restart
	 * would.
	 */
	public AndroidSystem() {
		if (running != null) {
			running.shutDown();
		}
		running = this;
	}

	/** Ends the app's activities and services, as when its process ends. */
	public void shutDown() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				stack.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		stack.clear();
		for (ServiceController<? extends Service> c : services.values()) {
			try {
				c.destroy();
			} catch (RuntimeException e) {
			}
		}
		services.clear();
	}

	/** Starts the given activity as the launcher would. */
	public <T extends Activity> T launch(Class<T> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch(intent, -1);
		T launched = cls.cast(top());
		step();
		return launched;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity top = top();
		return cls.isInstance(top) ? (T) top : null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : (T) c.get();
	}

	/** Runs the main looper and then does what the app asked for, until nothing is left to do. */
	public void step() {
		boolean busy = true;
		while (busy) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				startService(intent);
				busy = true;
			}
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				stopService(intent.getComponent() == null ? null : classOf(intent.getComponent().getClassName()));
				busy = true;
			}
			for (Class<?> cls : new ArrayList<Class<?>>(services.keySet())) {
				if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
					stopService(cls);
					busy = true;
				}
			}
			IntentForResult started;
			while (anyActivity != null && (started = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
				shadowApp.getNextStartedActivity();
				launch(started.intent, started.requestCode);
				busy = true;
			}
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(stack)) {
				if (c.get().isFinishing()) {
					finish(c);
					busy = true;
				}
			}
		}
		if (top() != null && top() != lastTop) {
			lastTop = top();
			onTop.accept(lastTop);
		}
	}

	/**
	 * Steps until the condition holds; false when it does not within the time given. The main
	 * looper's clock moves on as real time passes, so delayed posts and timers come due.
	 */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long start = System.currentTimeMillis(), end = start + millis;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - start));
			start = now;
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, int requestCode) {
		Class<?> cls = intent.getComponent() == null ? null : classOf(intent.getComponent().getClassName());
		if (cls == null || !Activity.class.isAssignableFrom(cls)) {
			external.add(intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				finish(stack.get(0));
			}
		}
		Activity caller = top();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || isSingleTask(cls)) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i + 1) {
						finish(stack.get(stack.size() - 1));
					}
					ActivityController<? extends Activity> existing = stack.get(i);
					existing.newIntent(intent);
					if (!existing.get().isFinishing()) {
						existing.resume();
					}
					return;
				}
			}
		}
		if (caller != null) {
			stack.get(stack.size() - 1).pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
		stack.add(c);
		anyActivity = c.get();
		if (requestCode >= 0 && caller != null) {
			startedForResult.put(c.get(), new IntentForResult(intent, requestCode));
			callers.put(c.get(), caller);
		}
		c.setup();
	}

	private boolean isSingleTask(Class<?> cls) {
		try {
			return app.getPackageManager().getActivityInfo(new android.content.ComponentName(app, cls), 0).launchMode
					== android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
		} catch (Exception e) {
			return false;
		}
	}

	private void finish(ActivityController<? extends Activity> c) {
		boolean wasTop = stack.indexOf(c) == stack.size() - 1;
		Activity activity = c.get();
		stack.remove(c);
		if (!activity.isDestroyed()) {
			c.pause().stop().destroy();
		}
		IntentForResult request = startedForResult.remove(activity);
		Activity caller = callers.remove(activity);
		if (request != null && caller != null && !caller.isDestroyed()) {
			shadowOf(caller).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (!below.get().isFinishing()) {
				below.restart().resume();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		Class<?> cls = intent.getComponent() == null ? null : classOf(intent.getComponent().getClassName());
		if (cls == null || !Service.class.isAssignableFrom(cls)) {
			external.add(intent);
			return;
		}
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			c = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
			services.put(cls, c);
		} else {
			c.withIntent(intent);
		}
		c.startCommand(0, ++startId);
	}

	private void stopService(Class<?> cls) {
		ServiceController<? extends Service> c = services.remove(cls);
		if (c != null) {
			c.destroy();
		}
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
