import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game from App in MicroEmulator with no window, loaded by the emulator's MIDlet class
 * loader as a phone loads it, and reaches into its classes by reflection.
 */
final class Phone
{
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, RIGHT_SOFT = -7;

	/** The MIDlet class loader of the MIDlet last started. */
	private static ClassLoader loader;

	private Phone()
	{
	}

	/**
	 * Starts the MIDlet with no record store, as on a new phone, and waits for its canvas. Record
	 * stores are files under user.home, which the build points into target.
	 */
	static void start()
	{
		startOn(null);
	}

	/** Starts the MIDlet again, keeping what an earlier run saved. */
	static void startAgain()
	{
		launch(new String[0]);
	}

	/** Like start, on the phone that a device descriptor (a resource) describes, or the default one. */
	static void startOn(String device)
	{
		delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
		launch(device == null ? new String[0] : new String[] {"--device", device});
	}

	private static void launch(String[] device)
	{
		String[] args = java.util.Arrays.copyOf(device, device.length + 5);
		System.arraycopy(new String[] {"--rms", "file", "--appclasspath", "target/classes", "App"}, 0, args, device.length, 5);
		Headless.main(args);
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor("the game canvas", () -> game() != null);
	}

	/** Starts the game and answers the start questions as a new user: the first language, sound on. */
	static void startToMainMenu()
	{
		start();
		answerStartQuestions();
	}

	static void answerStartQuestions()
	{
		waitFor("the language list", () -> onPage(0));
		key(FIRE);
		waitFor("the sound question", () -> onPage(1));
		key(FIRE);
		waitFor("the main menu", () -> onPage(2) && integer(game(), "screenId") == 23);
	}

	/** Moves to the item of the menu page with the arrows, as a user does, and presses FIRE. */
	static void choose(int item)
	{
		while (integer("MenuScreen", "focusId") != item)
			key(integer("MenuScreen", "focusId") < item ? DOWN : UP);
		key(FIRE);
	}

	/** True once the MIDlet has ended. */
	static boolean ended()
	{
		return (Boolean) get("App", "destroyed");
	}

	private static void delete(java.io.File file)
	{
		java.io.File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		file.delete();
	}

	static Class<?> type(String name)
	{
		try
		{
			return Class.forName(name, true, loader);
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	static Object game()
	{
		return get("GameScreen", "instance");
	}

	/** True while the menu engine shows Pages.screens[index]. */
	static boolean onPage(int index)
	{
		return page() == index && get("MenuScreen", "nextScreen") == null && integer("MenuScreen", "transitionFrames") == 0;
	}

	/** The index of the page the menu engine shows, or -1. */
	static int page()
	{
		Object[] screens = (Object[]) get("Pages", "screens");
		for (int index = 0; screens != null && index < screens.length; index++)
			if (screens[index] != null && screens[index] == get("MenuScreen", "currentScreen"))
				return index;
		return -1;
	}

	private static Field field(Class<?> type, String name)
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			try
			{
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** A static field of the named class, or a field of the object. */
	static Object get(Object owner, String name)
	{
		try
		{
			return owner instanceof String ? field(type((String) owner), name).get(null) : field(owner.getClass(), name).get(owner);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	static int integer(Object owner, String name)
	{
		return (Integer) get(owner, name);
	}

	static void set(Object owner, String name, Object value)
	{
		try
		{
			if (owner instanceof String)
				field(type((String) owner), name).set(null, value);
			else
				field(owner.getClass(), name).set(owner, value);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Calls a method by name on an object, or a static one on the named class. */
	static Object call(Object owner, String name, Object... args)
	{
		Class<?> type = owner instanceof String ? type((String) owner) : owner.getClass();
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			for (Method method : c.getDeclaredMethods())
			{
				if (method.getName().equals(name) && accepts(method.getParameterTypes(), args))
				{
					try
					{
						method.setAccessible(true);
						return method.invoke(owner instanceof String ? null : owner, args);
					}
					catch (Exception e)
					{
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static boolean accepts(Class<?>[] types, Object[] args)
	{
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++)
		{
			Class<?> type = types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class : types[i];
			if (args[i] != null && !type.isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key as the phone sends them, and lets the screen settle. */
	static void key(int code)
	{
		press(code);
		frames(2);
		display().keyReleased(code);
		frames(2);
	}

	/** Presses a key after the screen has settled, as a user does after a look. */
	static void press(int code)
	{
		frames(4);
		sleep(200);
		display().keyPressed(code);
	}

	/** Presses a key, holds it for the given time, and releases it. */
	static void hold(int code, int millis)
	{
		frames(4);
		sleep(200);
		display().keyPressed(code);
		sleep(millis);
		display().keyReleased(code);
		frames(2);
	}

	/** Waits until the game has painted the given number of frames. */
	static void frames(int count)
	{
		Object game = game();
		long[] timestamps = (long[]) get(game, "lastTimestamps");
		for (int i = 0; i < count; i++)
		{
			long last = timestamps[0];
			waitFor("a frame", () -> ((long[]) get(game, "lastTimestamps"))[0] != last);
		}
	}

	static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, Callable<Boolean> condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			try
			{
				if (condition.call())
					return;
			}
			catch (Exception | AssertionError e)
			{
			}
			sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what + " on screen " + get(game(), "screenId") + ", page " + page());
	}
}
