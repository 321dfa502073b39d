import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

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
        return get("sprites") != null && get("sprites") == get("mainMenuScreens");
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

    // ---- a pilot: plans a few moves ahead through the lanes, as Frogger.onUpdate moves them ----

    static final int DEAD = Integer.MIN_VALUE, HOME = 1 << 20;
    static final int[] MOVES = {Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, 0};

    /** Hops the frog toward the bays until one takes it (true) or it loses a life (false). */
    public static boolean hopHome() {
        int homed = integer("homedCount");
        return pilot(() -> integer("homedCount") != homed, 40000);
    }

    /** Hops the frog by the plan until done holds (true), or until it loses a life or the time is up (false). */
    public static boolean pilot(BooleanSupplier done, long millis) {
        int lives = integer("lives");
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            lives = Math.max(lives, integer("lives"));
            if (done.getAsBoolean())
                return true;
            if (integer("lives") < lives || !on("gameScreens"))
                return false;
            if (has(1) || has(2) || player().isAnimating()) {
                sleep(10);
                continue;
            }
            int best = 0, bestValue = DEAD;
            Sim now = new Sim();
            for (int move : MOVES) {
                int value = Integer.MAX_VALUE;
                for (int latency = 1; latency <= 3; latency++)
                    value = Math.min(value, now.copy().then(move, latency, 3));
                if (value > bestValue) {
                    best = move;
                    bestValue = value;
                }
            }
            if (best != 0)
                press((Short) get("swapTimer") > 0 ? opposite(best) : best);
            else
                sleep(20);
        }
        return false;
    }

    /** Hops onto the road and waits there for a car: a lost life. */
    public static void dieOnRoad() {
        int lives = integer("lives"), start = integer("playerStartY");
        pilot(() -> player().dy < start && !player().isAnimating(), 30000);
        waitFor("a car", () -> integer("lives") < lives, 15000);
    }

    /** Crosses the road to the safe row and waits for the view to settle. */
    public static void toSafeRow() {
        int safe = integer("vehicleLanesEnd");
        if (!pilot(() -> player().dy == safe && !player().isAnimating(), 60000))
            throw new AssertionError("the frog did not reach the safe row");
        waitFor("play", () -> !has(8) && !has(1), 6000);
    }

    /** From the safe row or a carrier, hops up where nothing will carry the frog: a lost life. */
    public static void drown() {
        int lives = integer("lives");
        waitFor("open water", () -> {
            for (int latency = 1; latency <= 3; latency++)
                if (new Sim().then(Canvas.UP, latency, 0) != DEAD)
                    return false;
            return true;
        }, 20000);
        press(Canvas.UP);
        waitFor("drowning", () -> integer("lives") < lives, 3000);
    }

    /** The key that hops the other way, as the rider's swapped controls need. */
    public static int opposite(int direction) {
        switch (direction) {
        case Canvas.UP:
            return Canvas.DOWN;
        case Canvas.DOWN:
            return Canvas.UP;
        case Canvas.LEFT:
            return Canvas.RIGHT;
        default:
            return Canvas.LEFT;
        }
    }

    public static AnimationPlayer player() {
        return (AnimationPlayer) get("player");
    }

    /** The frog and the lane items, read from the game and played forward tick by tick. */
    static class Sim {
        /** Whether touching the rider counts as reaching the goal. */
        static boolean chaseRider;
        final int tile, width, homeY, roadTop, roadEnd, riverEnd, bottom, edge, tolerance;
        final TileMap level;
        final AnimationPlayer[] road, river, bays;
        final AnimationPlayer rider;
        int[] roadX, riverX;
        int x, y, riderX, hopX, hopY, steps;

        /** The lanes as the game holds them now. */
        Sim() {
            tile = (Short) get("rowStridePx");
            width = integer("gameWidth");
            homeY = integer("homeY");
            roadTop = integer("logLanesStart");
            roadEnd = integer("logLanesEnd");
            riverEnd = integer("vehicleLanesEnd");
            bottom = integer("playerStartY");
            edge = integer("gridCheck");
            tolerance = ((short[]) get("scoreTable"))[0] - 512;
            level = (TileMap) get("currentLevel");
            road = (AnimationPlayer[]) get("logs");
            river = (AnimationPlayer[]) get("vehicles");
            bays = (AnimationPlayer[]) get("frogs");
            rider = ((AnimationPlayer[]) get("specials"))[1];
            roadX = xs(road);
            riverX = xs(river);
            x = player().dx;
            y = player().dy;
            riderX = rider.dx;
        }

        Sim(Sim o) {
            tile = o.tile;
            width = o.width;
            homeY = o.homeY;
            roadTop = o.roadTop;
            roadEnd = o.roadEnd;
            riverEnd = o.riverEnd;
            bottom = o.bottom;
            edge = o.edge;
            tolerance = o.tolerance;
            level = o.level;
            road = o.road;
            river = o.river;
            bays = o.bays;
            rider = o.rider;
            roadX = o.roadX.clone();
            riverX = o.riverX.clone();
            x = o.x;
            y = o.y;
            riderX = o.riderX;
        }

        Sim copy() {
            return new Sim(this);
        }

        /** The best value of a move that starts after latency ticks, then of depth more moves. */
        int then(int move, int latency, int depth) {
            for (int t = 1; t < latency; t++)
                if (tick() == DEAD)
                    return DEAD;
            if (move != 0) {
                hopX = move == Canvas.LEFT ? -1 : move == Canvas.RIGHT ? 1 : 0;
                hopY = move == Canvas.UP ? -1 : move == Canvas.DOWN ? 1 : 0;
                steps = -1;
            }
            for (int t = 0; t < 5; t++) {
                int result = tick();
                if (result != 0)
                    return result;
            }
            if (depth == 0) {
                // higher is better, away from the edges; a place where waiting soon kills is worse
                int value = y == homeY && !bayAhead() ? -1000 : -y / 256 - (x <= 0 || x >= width - tile ? 8 : 0);
                for (int t = 0; t < 12; t++)
                    if (tick() == DEAD)
                        return value - 200;
                return value;
            }
            int best = DEAD;
            for (int next : MOVES)
                best = Math.max(best, copy().then(next, 2, depth - 1));
            return best == HOME ? HOME - 1 : best;
        }

        /** One update: the hop's step, the checks, the ride, the clamp, then the items move. */
        int tick() {
            boolean busy = steps > 0 && steps < 4;
            if (busy)
                step();
            else if (steps == 4)
                steps = 0;
            int result = check(busy);
            if (steps == -1)
                step();
            x = Math.max(0, Math.min(x, width - tile));
            y = Math.max(homeY - tile, Math.min(y, bottom));
            move(road, roadX, level.logSpeeds);
            move(river, riverX, level.vehicleSpeeds);
            if (rider.dy >= homeY && rider.dy < riverEnd)
                riderX += level.vehicleSpeeds[(rider.dy - homeY) / tile];
            return result;
        }

        void step() {
            steps = steps == -1 ? 1 : steps + 1;
            x += hopX * tile / 4;
            y += hopY * tile / 4;
        }

        int check(boolean busy) {
            if (chaseRider && (rider.state & 3) == 3 && Math.abs(y - rider.dy) < tile && Math.abs(x - riderX) <= tile)
                return HOME;
            if (y < homeY)
                return busy ? 0 : home(x) ? HOME : DEAD;
            if (y >= roadTop && y < roadEnd) {
                int lane = (y - roadTop) / tile;
                for (int i = lane * 4; i < lane * 4 + 4; i++)
                    if ((road[i].state & 3) == 3 && touches(roadX[i], road[i].width, tile, 0, -768))
                        return DEAD;
            } else if (y < riverEnd) {
                int lane = (y - homeY) / tile, found = -1;
                for (int i = lane * 4; i < lane * 4 + 4; i++)
                    if ((river[i].state & 3) == 3 && touches(riverX[i], river[i].width, tile / 2, tile / 2, 768))
                        found = i;
                if (found == -1 || (river[found].oldState & (1 | 8)) != 0)
                    return DEAD;
                if ((river[found].oldState & 256) != 0 && x - riverX[found] > river[found].width - edge - tile - 768)
                    return DEAD;
                x += level.vehicleSpeeds[river[found].kind];
            }
            return 0;
        }

        void move(AnimationPlayer[] items, int[] xs, short[] speeds) {
            for (int i = 0; i < items.length; i++)
                if ((items[i].state & 1) != 0) {
                    xs[i] += speeds[items[i].kind];
                    if (xs[i] <= -items[i].width)
                        xs[i] += width;
                    else if (xs[i] >= width)
                        xs[i] -= width;
                }
        }

        /**
         * Frogger.findOverlap for a frog at x and an item at left: the item itself, the part
         * wrapped past the right edge and the part wrapped past the left edge. The margin narrows
         * each range (a negative one widens it) against a tick's difference in timing.
         */
        boolean touches(int left, int length, int before, int after, int margin) {
            return within(x, left - before, left + length - after, margin)
                    || left > width - length && within(x, 0, length - (width - left) - after, margin) && x >= 0
                    || left < 0 && within(x, width + left - before, width, margin) && x <= width;
        }

        static boolean within(int x, int from, int to, int margin) {
            return x >= from + margin && x <= to - margin;
        }

        static int[] xs(AnimationPlayer[] items) {
            int[] xs = new int[items.length];
            for (int i = 0; i < items.length; i++)
                xs[i] = items[i].dx;
            return xs;
        }

        /** Whether a frog at x lands in a free bay, as Frogger.collisionCheck decides. */
        boolean home(int x) {
            for (AnimationPlayer bay : bays)
                if (x >= bay.dx - bay.width && x <= bay.dx + bay.width)
                    return (bay.oldState & 16) == 0 && Math.abs(x - bay.dx) <= tolerance;
            return false;
        }

        /** Whether the top lane carries the frog toward a free bay. */
        boolean bayAhead() {
            int speed = level.vehicleSpeeds[0];
            for (AnimationPlayer bay : bays)
                if ((bay.oldState & 16) == 0 && (bay.dx - x) * speed >= -tolerance * Math.abs(speed))
                    return true;
            return false;
        }
    }

    /** Releases FIRE during play and waits for the pause menu. */
    public static void pause() {
        press(Canvas.FIRE);
        waitFor("the pause menu", () -> on("pauseMenuScreens"), 3000);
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
        Object[] result = new Object[1];
        run(() -> {
            for (Class<?> c = game.getClass(); c != null; c = c.getSuperclass())
                for (Method m : c.getDeclaredMethods())
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        try {
                            result[0] = m.invoke(game, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            result[0] = e.getCause();
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                        return;
                    }
            throw new AssertionError("no method " + name);
        });
        if (result[0] instanceof RuntimeException)
            throw (RuntimeException) result[0];
        return result[0];
    }

    /** Runs the code on the display's event thread, between two of the game's updates. */
    public static void run(Runnable code) {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        ((javax.microedition.lcdui.Display) get("display")).callSerially(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            synchronized (done) {
                done[0] = true;
            }
        });
        waitFor("the event thread", () -> {
            synchronized (done) {
                return done[0];
            }
        }, 5000);
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    /** Sets a field of the game or of one of its objects. */
    public static void set(Object target, String name, Object value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (ReflectiveOperationException e) {
                continue;
            }
        throw new AssertionError("no field " + name);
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
