package rose;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs rose.CMidlet from target/classes in MicroEmulator's Headless host, the way the phone does,
 * and reads the running game through reflection: the MIDlet's classes come from the emulator's
 * own class loader, not the test's.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    private static Phone last;

    public Object midlet;
    public Object canvas;

    /** Launches the MIDlet; the first call starts the emulator, later ones launch it again in it. */
    public static synchronized Phone launch() {
        if (last == null) {
            Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "128", "128",
                "--appclasspath", "target/classes", "rose.CMidlet"});
        } else {
            last.set("running", false);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        Phone phone = last = new Phone();
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        phone.canvas = phone.get(phone.midlet, "core");
        return phone;
    }

    /** Launches the MIDlet and waits for the main menu, ready for keys. */
    public static Phone toMenu() {
        Phone phone = launch();
        phone.waitUntil(() -> phone.state() == 14 && phone.getInt("menuCount") == 7, "the menu");
        return phone;
    }

    /** Starts a new game from the menu and skips the intro; returns at the opening dialogue. */
    public static Phone newGame() {
        Phone phone = toMenu();
        phone.press(SELECT);
        phone.waitFor(90);
        phone.press(SELECT);
        phone.waitFor(150);
        return phone;
    }

    /** A new game past its opening dialogue: state 100 in mode 0, facing north at (48, 144). */
    public static Phone play() {
        Phone phone = newGame();
        phone.press(SELECT, SELECT);
        phone.waitFor(100);
        return phone;
    }

    public Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public void set(String name, Object value) {
        set(canvas, name, value);
    }

    public void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of the canvas's methods, whose parameters are all ints. */
    public Object call(String name, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            java.lang.reflect.Method m = canvas.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(canvas, values);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object get(String name) {
        return get(canvas, name);
    }

    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public int[] vars() {
        return (int[]) get("gameVars");
    }

    public char[] data() {
        return (char[]) get("scriptData");
    }

    public short[][] entities() {
        return (short[][]) get("entities");
    }

    public int state() {
        return getInt("gameState");
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Waits for the next frames to be drawn, so the game takes the next key. */
    public void frames(int count) {
        int end = getInt("frameCounter") + count;
        long deadline = System.currentTimeMillis() + 200L * count + 2000;
        while (getInt("frameCounter") < end && System.currentTimeMillis() < deadline)
            sleep(10);
    }

    /** Presses and releases keys as a player does, a frame apart. */
    public void press(int... keys) {
        for (int key : keys) {
            frames(1);
            display().keyPressed(key);
            frames(1);
            display().keyReleased(key);
        }
        frames(1);
    }

    /**
     * Presses a key that ends the game; the MIDlet is gone before the key comes up. Two frames
     * first, so that a whole one has seen a state that the test set.
     */
    public void pressToExit(int key) {
        frames(2);
        display().keyPressed(key);
        waitUntil(() -> !(Boolean) get("running"), "the game to exit");
    }

    public void waitFor(int state) {
        waitUntil(() -> state() == state, "gameState " + state);
    }

    public void waitUntil(java.util.function.BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what + ", in gameState " + state());
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
