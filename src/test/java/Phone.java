import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs ShuiHuNetMIDlet headless in MicroEmulator and presses keys on the current
 * Displayable through the emulator's display, as the phone does.
 */
class Phone {

    /**
     * Negative codes are the emulator's special keys; characters such as '1' go through as their
     * own code, 49, the MIDP code for the 1 key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() throws Exception {
        // The system class loader makes the MIDlet's classes the same ones the tests read, so
        // static fields such as instance are shared.
        Headless.main(new String[]{"--usesystemclassloader", "ShuiHuNetMIDlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return ShuiHuNetMIDlet.instance != null && ShuiHuNetMIDlet.instance.display.getCurrent() != null;
            }
        });
    }

    /** Starts the phone, leaves the title screen and opens a new game through 新的旅程. */
    static GameScreen newGame() throws Exception {
        start();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Track 2 plays from the title prompt on, as TitleTest checks; waiting for it puts
                // the next keys on the prompt rather than the splash.
                return new Integer(2).equals(get(ShuiHuNetMIDlet.class, "currentTrack"));
            }
        });
        // Any key leaves the prompt; FIRE then takes the first entry.
        press('1');
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof GameScreen;
            }
        });
        return (GameScreen) current();
    }

    /** A new game shown on the phone in place of the current screen. */
    static GameScreen freshGame() throws Exception {
        GameScreen game = new GameScreen(true);
        ShuiHuNetMIDlet.instance.display.setCurrent(game);
        settle();
        return game;
    }

    static Fighter hero() {
        // The hero is always party member 0.
        return (Fighter) GameScreen.getParty(GameScreen.instance).elementAt(0);
    }

    /** For each entry: DOWN that many times, then FIRE. */
    static void pick(int[] downs) throws Exception {
        for (int k = 0; k < downs.length; k++) {
            for (int d = 0; d < downs[k]; d++) {
                press(DOWN);
            }
            press(FIRE);
        }
    }

    static Menu topMenu() {
        return GameScreen.instance.menus.isEmpty() ? null : (Menu) GameScreen.instance.menus.lastElement();
    }

    /** Presses key until the hero stops moving; returns the steps taken. */
    static int walk(int key, int most) throws Exception {
        int steps = 0;
        for (; steps < most; steps++) {
            int x = hero().x, y = hero().y;
            String map = hero().map.mapName;
            press(key);
            // A step that is blocked or that changes map is not counted; if neither happens, most
            // is returned.
            if (hero().x == x && hero().y == y || !map.equals(hero().map.mapName)) {
                break;
            }
        }
        return steps;
    }

    static Displayable current() {
        return ShuiHuNetMIDlet.instance.display.getCurrent();
    }

    static void press(int key) throws Exception {
        // one display for both events: a key that ends the MIDlet takes its display away
        DisplayAccess display = MIDletBridge.getMIDletAccess(ShuiHuNetMIDlet.instance).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        settle();
    }

    /** Waits until the events posted so far have been handled. */
    static void settle() throws Exception {
        // An array, so the anonymous Runnable can set it.
        final boolean[] done = new boolean[1];
        ShuiHuNetMIDlet midlet = ShuiHuNetMIDlet.instance;
        // After the MIDlet has ended there is nothing to wait for.
        if (midlet == null) {
            return;
        }
        // callSerially runs the Runnable on the event thread after the events queued before it.
        midlet.display.callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                // The MIDlet ending also ends the wait, since its queue may never reach the
                // Runnable.
                return done[0] || ShuiHuNetMIDlet.instance == null;
            }
        });
    }

    /** The screen as the phone shows it now: 240x320 ARGB pixels. */
    static int[] screen() {
        Image image = Image.createImage(240, 320);
        MIDletBridge.getMIDletAccess(ShuiHuNetMIDlet.instance).getDisplayAccess().paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    static int pixel(int x, int y) {
        // Alpha is dropped so callers compare plain 0xRRGGBB values.
        return screen()[y * 240 + x] & 0xffffff;
    }

    /** A field the game keeps to itself (a Class for a static one). */
    static Object get(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A static field is read with a null receiver.
        return field.get(owner instanceof Class ? null : owner);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // The condition is checked before any sleep; it is polled every 20 ms for at most 15
        // seconds.
        for (long end = System.currentTimeMillis() + 15000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
