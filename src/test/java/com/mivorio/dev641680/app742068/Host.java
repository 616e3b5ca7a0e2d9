package com.mivorio.dev641680.app742068;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays on a phone: the station server the app's URLs point at,
 * media info for Robolectric's MediaPlayer, the real AudioService behind bindService, and every
 * service the app starts handed on to that service. Tests and the README's start use it as a
 * rule, so that what a test started ends with it.
 */
final class Host extends ExternalResource {
	/** Upper bound of the wait for a test's workers at its end. */
	private static final long END_WAIT = 30000;

	private static StationServer station;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	Host() {
		forgetReceivers();
		startStation();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		services.put(AudioService.class, audio);
		audioService = audio.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
	}

	static synchronized StationServer startStation() {
		if (station == null) {
			try {
				station = StationServer.start(StationServer.PORT, null);
			} catch (java.net.BindException e) {
				// another test run on this machine serves the same stand-in on the port
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return station;
	}

	/**
	 * LocalBroadcastManager is a static singleton that outlives a test, and so would the receivers
	 * of the screens an earlier test left open: each test's host starts with a new one.
	 */
	static void forgetReceivers() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends what the test started before the next one is set up: no receiver is left to answer, the
	 * services are destroyed, and their workers and the AsyncTasks have finished, with the results
	 * they posted delivered while this test's environment still stands.
	 */
	@Override
	protected void after() {
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
		for (BroadcastReceiver receiver : receivers(broadcasts)) {
			broadcasts.unregisterReceiver(receiver);
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + END_WAIT;
		boolean running;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			running = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof HandlerThread && thread.getName().startsWith("IntentService[")) {
					// also a service the test built itself: its queued intents are dropped, the running one ends
					((HandlerThread) thread).quit();
					running = true;
					try {
						thread.join(Math.max(1, end - System.currentTimeMillis()));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			if (running) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		} while (running && System.currentTimeMillis() < end);
		if (running) {
			throw new IllegalStateException("the test's workers still run after " + END_WAIT + " ms");
		}
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<BroadcastReceiver> receivers(LocalBroadcastManager broadcasts) {
		try {
			Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
			field.setAccessible(true);
			Map<BroadcastReceiver, ?> receivers = (Map<BroadcastReceiver, ?>) field.get(broadcasts);
			synchronized (receivers) {
				return new ArrayList<>(receivers.keySet());
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts an activity as Android does, then lets what it started settle. */
	<T extends Activity> T launch(Class<T> cls, Intent intent) {
		return start(cls, intent).get();
	}

	/** As launch, keeping the controller to pause, stop, recreate or destroy the activity. */
	<T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup();
		settle();
		return controller;
	}

	/** Hands each service the app started on to the service, and runs the main looper. */
	void settle() {
		Intent intent;
		boolean more = true;
		while (more) {
			more = false;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
				more = true;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = services.get(cls);
			if (controller == null) {
				controller = Robolectric.buildService(cls, intent).create();
				services.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The actions of the local broadcasts from now on that match one of these, in the order they come. */
	List<String> listen(String... actions) {
		List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
		return received;
	}

	/** Settles and lets time pass until the condition holds; false if it does not within the time. */
	boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			settle();
			if (condition.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		settle();
		return condition.getAsBoolean();
	}
}
