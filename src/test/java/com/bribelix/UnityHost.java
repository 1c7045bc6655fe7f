/*
 * Reads the calls file one line at a time. For each line it finds the named public method,
 * converts the words after the name to that method's parameter types and prints the result. After
 * each call it idles the main looper and builds every activity the call started, since one may
 * start another. It then prints the new Unity messages. The printed counter makes sure each logged
 * message appears only once. At the end the download pool is drained, so late messages still get
 * printed.
 */
package com.bribelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does the hosts' part under Robolectric. Android launches the launcher activity, then
 * each line of the file that -Dcalls=FILE names is called as Unity's scripts call the plug-in:
 * a method of BribeLix or of the running activity, then its arguments separated by spaces, the
 * last one taking the rest of the line. Run by: mvn -q test -Dtest=UnityHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	/**
	 * Index of the first message under "Unity" that has not been printed yet. ShadowLog keeps
	 * adding to the list during the run, so this value only grows.
	 */
	private int printed;

	@Test
	public void run() throws Exception {
		String calls = System.getProperty("calls");
		if (calls == null)
			throw new IllegalArgumentException("give the calls file: -Dcalls=FILE");
		// Lets LoadMusic prepare any data source, as in BribeLixTest.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		System.out.println("launched " + activity.getLocalClassName());
		BribeLix bribeLix = BribeLix.instance();
		for (String line : Files.readAllLines(Paths.get(calls))) {
			if (line.isBlank())
				continue;
			String name = line.split(" ", 2)[0];
			Object target = bribeLix;
			// BribeLix wins when both classes have the name. find returns the first public method
			// with that name in getMethods() order, so overloads are not told apart.
			Method method = find(BribeLix.class, name);
			if (method == null) {
				target = activity;
				method = find(activity.getClass(), name);
			}
			if (method == null) {
				System.out.println(name + ": no such method");
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			// The split limit makes the last word take the rest: for "F 1 a b" and two parameters
			// the words are "1" and "a b". Parameters without a word get "".
			String[] words = types.length == 0 ? new String[0]
					: line.substring(name.length()).trim().split(" ", types.length);
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++)
				args[i] = convert(types[i], i < words.length ? words[i] : "");
			String shown;
			try {
				shown = show(method.invoke(target, args));
			} catch (InvocationTargetException e) {
				shown = "throws " + e.getCause();
			}
			System.out.println(line + (method.getReturnType() == void.class ? "" : " -> " + shown));
			// Runs work the call posted to the main thread, such as a delayed broadcast, before
			// looking for started activities.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = shadowOf(app).getNextStartedActivity()) != null) {
				Activity next = start(started);
				System.out.println("started " + next.getLocalClassName() + " " + started.getExtras());
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println(next.getLocalClassName() + (next.isFinishing() ? " closed" : " open"));
			}
			printMessages();
		}
		// Null when no download was made. Otherwise, shutting down and waiting lets running
		// downloads send their messages.
		if (bribeLix.threadPool != null) {
			bribeLix.threadPool.shutdown();
			bribeLix.threadPool.awaitTermination(1, TimeUnit.MINUTES);
		}
		printMessages();
	}

	private Activity start(Intent intent) throws ClassNotFoundException {
		// The intent has to name its component class explicitly.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(c, intent).setup().get();
		printMessages();
		return activity;
	}

	private static Method find(Class<?> c, String name) {
		for (Method m : c.getMethods())
			if (m.getName().equals(name))
				return m;
		return null;
	}

	/**
	 * Types other than these three get the word itself as a String. For boolean, anything but
	 * "true", in any case, gives false.
	 */
	private static Object convert(Class<?> type, String word) {
		if (type == int.class)
			return Integer.parseInt(word);
		if (type == boolean.class)
			return Boolean.parseBoolean(word);
		if (type == byte[].class)
			return word.getBytes(StandardCharsets.UTF_8);
		return word;
	}

	/**
	 * A null result prints as "null".
	 */
	private static String show(Object result) {
		if (result instanceof byte[])
			return new String((byte[]) result, StandardCharsets.UTF_8);
		if (result instanceof Object[])
			return Arrays.toString((Object[]) result);
		return String.valueOf(result);
	}

	/** Prints each message sent to the game since the last call. */
	private void printMessages() {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		for (; printed < messages.size(); printed++)
			System.out.println("  UnitySendMessage " + messages.get(printed).msg);
	}
}
