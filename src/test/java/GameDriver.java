import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game in MicroEmulator in this JVM, presses keys through the display as a player
 * does, and reads what the game shows or keeps. One emulator per JVM: Surefire forks one a class.
 */
public class GameDriver {
    public static Frogger game;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Starts the MIDlet as the manifest describes it and waits for the main menu. */
    public static Frogger start() {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                console.write(b);
            }
        }, true));
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Frogger",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        waitFor("the game", () -> MIDletBridge.getCurrentMIDlet() instanceof Frogger, 10000);
        game = (Frogger) MIDletBridge.getCurrentMIDlet();
        waitFor("the main menu", GameDriver::atMainMenu, 20000);
        return game;
    }

    public static boolean atMainMenu() {
        return get("sprites") != null && get("sprites") == get("pauseScreens");
    }

    public static boolean on(String screens) {
        return get("sprites") == get(screens);
    }

    /** Holds the key of a game action (Canvas.UP, FIRE...) about 120 ms, as the game samples keys once a tick. */
    public static void press(int gameAction) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        int code = canvas().getKeyCode(gameAction);
        display.keyPressed(code);
        sleep(120);
        display.keyReleased(code);
        sleep(80);
    }

    public static void press(int gameAction, int times) {
        for (int i = 0; i < times; i++)
            press(gameAction);
    }

    public static Canvas canvas() {
        return (Canvas) get("canvas");
    }

    /** Opens the main menu row with the given label (string id) and picks it. */
    public static void pick(int label) {
        for (int i = 0; i < 7 && menuLabel() != label; i++)
            press(Canvas.RIGHT);
        press(Canvas.FIRE);
    }

    public static int menuLabel() {
        short[][] items = (short[][]) get("menuItems");
        FrameCycler menu = (FrameCycler) get(on("pauseMenuScreens") ? "pauseMenu" : "mainMenu");
        short[] row = items[menu.getIndex()];
        return row[row[0] + 1];
    }

    /** From the main menu, starts a new game and waits until the level message has closed. */
    public static void newGame() {
        pick(22);
        waitFor("play", () -> on("gameScreens") && !has(512), 10000);
    }

    public static boolean has(int stateBit) {
        return ((Integer) get("state") & stateBit) == stateBit;
    }

    public static int integer(String field) {
        return ((Number) get(field)).intValue();
    }

    /** The colour of a pixel of the screen, as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        Object context = get(MIDletBridge.getMicroEmulator(), "emulatorContext");
        NoUiDisplayComponent display = (NoUiDisplayComponent) ((EmulatorContext) context).getDisplayComponent();
        return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    public static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /** A field of the game, found in Frogger or GameMidlet. */
    public static Object get(String name) {
        return get(game, name);
    }

    public static Object get(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Calls a method of the game on the display's event thread, as the game's own calls run, and returns its result. */
    public static Object call(String name, Object... args) {
        Object[] result = new Object[2];
        boolean[] done = new boolean[1];
        ((javax.microedition.lcdui.Display) get("display")).callSerially(() -> {
            try {
                for (Class<?> c = game.getClass(); c != null && result[0] == null; c = c.getSuperclass())
                    for (Method m : c.getDeclaredMethods())
                        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                            m.setAccessible(true);
                            result[0] = m.invoke(game, args);
                            break;
                        }
            } catch (java.lang.reflect.InvocationTargetException e) {
                result[1] = e.getCause();
            } catch (Exception e) {
                result[1] = e;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        waitFor("the call " + name, () -> {
            synchronized (done) {
                return done[0];
            }
        }, 5000);
        if (result[1] instanceof RuntimeException)
            throw (RuntimeException) result[1];
        if (result[1] != null)
            throw new AssertionError(result[1]);
        return result[0];
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
