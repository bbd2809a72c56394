import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs ShuiHuNetMIDlet headless in MicroEmulator and presses keys on the current
 * Displayable through the emulator's display, as the phone does.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "ShuiHuNetMIDlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return ShuiHuNetMIDlet.instance != null && ShuiHuNetMIDlet.instance.display.getCurrent() != null;
            }
        });
    }

    static Displayable current() {
        return ShuiHuNetMIDlet.instance.display.getCurrent();
    }

    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess(ShuiHuNetMIDlet.instance).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(ShuiHuNetMIDlet.instance).getDisplayAccess().keyReleased(key);
        Thread.sleep(30);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
