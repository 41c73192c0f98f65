/*
 * Drives the app's activities and services under Robolectric the way the Android system would.
 * Each instance resets the app's static state and registers binders of the two bound services. It
 * then keeps a back stack of activity controllers and a map of live services. Every public step
 * ends in pump(), which idles the main looper, destroys services that stopped themselves and feeds
 * queued startService intents to onStartCommand until the queue stays empty. Instances are
 * recorded statically so that endAll() can tear every start down after a test.
 */
package com.mivorio.dev453956.app912160;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android that Robolectric leaves out, used by the start and the tests (not app code):
 * it creates the app's real services, connects bindService to their binders, hands every intent the app
 * starts to onStartCommand, and follows the activities the app starts, as the system would.
 */
public final class Host {
	private static final String PKG = "com.mivorio.dev453956.app912160";
	/** Actions the screens bind the two bound services with (binding matches the action, not the extras). */
	private static final String[] AUDIO_ACTIONS = {null, PKG + ".audio.action.START", PKG + ".audio.action.PLAY",
			PKG + ".audio.action.PAUSE", PKG + ".audio.action.STOP", PKG + ".audio.action.PREVIOUS", PKG + ".audio.action.NEXT"};
	/**
	 * As in AUDIO_ACTIONS, the null entry covers bind intents that carry no action at all.
	 */
	private static final String[] CACHE_ACTIONS = {null, PKG + ".AudioCache.action.START"};

	/**
	 * Every Host made by start(), kept until endAll() clears it; it is static so teardown reaches
	 * hosts a test did not keep.
	 */
	private static final List<Host> started = new ArrayList<>();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name; an entry exists exactly while the service counts as running.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * The latest start id given to each started service, compared against its stopSelf id.
	 */
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * One counter for all services, so start ids only grow within a host.
	 */
	private int startId;

	private Host() {
		// A new process: the app's static state starts empty.
		ReflectionHelpers.setStaticField(Podcast35571_PlaylistManager.class, "currentPlaylist", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
		ReflectionHelpers.setStaticField(ConnectivityChecker.class, "appContext", null);
		// A phone's shared storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Creating the services here means bindService hands out binders of the same instances
		// that service() returns later.
		bindable(AudioService.class, AUDIO_ACTIONS);
		bindable(AudioCacheService.class, CACHE_ACTIONS);
	}

	/** The app's start: the launcher screen, with everything it starts handed on. */
	public static Host start() {
		Host host = new Host();
		started.add(host);
		host.launch(Podcast35571.class, null);
		return host;
	}

	/**
	 * Ends the process of each start: its screens go, and the playlist manager finishes its last job,
	 * so no broadcast of it reaches the next test's start. False when a manager is still at work after 10 s.
	 */
	public static boolean endAll() {
		boolean ended = true;
		for (Host host : started) {
			host.finishAll();
			// Waits for the playlist manager to stop itself and be removed by pump(); a timeout
			// makes the result false, but the remaining hosts still end.
			ended &= host.pumpUntil(() -> !host.running(Podcast35571_PlaylistManager.class), 10000);
		}
		started.clear();
		return ended;
	}

	private void bindable(Class<? extends Service> cls, String[] actions) {
		Service service = service(cls);
		ShadowApplication shadow = shadowOf(app);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, cls);
			// onBind runs once per action here, at construction, not on each bindService.
			shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
		}
	}

	/** The running instance of a service, created as the system creates it on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls.getName());
		if (service == null) {
			// Built and created only, not started: starts arrive through deliverStartedServices.
			service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
			services.put(cls.getName(), service);
		}
		return (T) service;
	}

	/** Whether a service is alive: created and not yet destroyed. */
	public boolean running(Class<? extends Service> cls) {
		return services.containsKey(cls.getName());
	}

	/** Starts a screen as the system does, pausing and stopping the one before it. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(app, cls);
		}
		ActivityController<? extends Activity> previous = stack.peek();
		// The previous screen pauses before the new one is built and stops only after the new one
		// is set up, following the system's order; a finishing screen is left alone.
		if (previous != null && !previous.get().isFinishing()) {
			previous.pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		if (previous != null && !previous.get().isFinishing()) {
			previous.stop();
		}
		stack.push(controller);
		pump();
		return controller.get();
	}

	/** Opens the screen the app asked for last (startActivity); null when it asked for none. */
	@SuppressWarnings("unchecked")
	public Activity follow() {
		pump();
		// Consumes one queued start, so a second follow() sees the next one; the intent must name
		// its component explicitly.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen on top. */
	public Activity current() {
		return stack.peek().get();
	}

	/** After the top screen finished: destroys it and brings back the one below. */
	public Activity back() {
		// Pops without checking isFinishing, so callers finish the top screen first.
		ActivityController<? extends Activity> top = stack.pop();
		top.pause().stop().destroy();
		ActivityController<? extends Activity> below = stack.peek();
		if (below != null) {
			// The screen below goes through onRestart and onResume, not a new onCreate.
			below.restart().resume();
		}
		pump();
		return below == null ? null : below.get();
	}

	/** Recreates the top screen, as after a configuration change. */
	public Activity recreate() {
		stack.peek().recreate();
		pump();
		return current();
	}

	/** Stops every screen and destroys it (the app's process ends after). */
	public void finishAll() {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.pop();
			controller.pause().stop().destroy();
		}
		pump();
	}

	/** Runs what is due on the main thread and hands on started services until nothing more comes. */
	public void pump() {
		// At most 100 rounds, so services that keep starting one another cannot loop forever.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			destroyStoppedServices();
			// A round that delivered nothing ends the pump; a delivery can post more work, so
			// another round follows.
			if (!deliverStartedServices()) {
				return;
			}
		}
	}

	/** Pumps, letting background threads work, until the condition holds; false after the timeout. */
	public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
		// The deadline is checked only after a pump and a test of the condition, so a condition
		// that already holds succeeds even with a timeout of 0.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Sleeps in real time, giving background threads such as downloads room to post
				// their results.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Lets the app's clock run on, running what falls due. */
	public void advance(long ms) {
		// Moves the looper's clock forward, running the delayed messages that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		pump();
	}

	/** A started service that stopped itself (stopSelf(), or stopSelf(id) with its latest start id) is destroyed. */
	private void destroyStoppedServices() {
		// Removing the map entry is what makes running() false and lets service() build a fresh
		// instance next time.
		services.values().removeIf(service -> {
			ShadowService shadow = shadowOf(service);
			Integer last = lastStartIds.get(service);
			// The two bound services are never destroyed here, nor is a service that was never
			// started. stopSelf(id) with an id below the latest start keeps the service: started
			// as 3 then 5, stopSelf(3) leaves it and stopSelf(5) destroys it. An id of 0 or less
			// counts as plain stopSelf().
			if (service instanceof AudioService || service instanceof AudioCacheService || last == null
					|| !shadow.isStoppedBySelf() || (shadow.getStopSelfId() > 0 && shadow.getStopSelfId() < last)) {
				return false;
			}
			lastStartIds.remove(service);
			service.onDestroy();
			return true;
		});
	}

	private boolean deliverStartedServices() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			any = true;
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Service service = service(cls);
				// The id is recorded before onStartCommand, so a stopSelf inside that call
				// compares against this start.
				lastStartIds.put(service, ++startId);
				service.onStartCommand(intent, 0, startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return any;
	}
}
