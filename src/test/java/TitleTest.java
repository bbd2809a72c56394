/*
 * Checks the title screen in one MIDlet run, and each test starts from the state the previous one
 * left. NAME_ASCENDING with the t1 to t5 prefixes fixes that order. Menus are read from the
 * canvas's private menu field, and screens are told apart by sampling the centre pixel.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen, one MIDlet run through the jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * This is null while the prompt shows and no menu is open.
     */
    private static Menu menu() throws Exception {
        return (Menu) Phone.get(Phone.current(), "menu");
    }

    @Test
    public void t1_splashThenPromptAndTitleMusic() throws Exception {
        // The centre pixel changes from the first splash image to a second one, and then to the
        // prompt once track 2 is playing.
        assertEquals("logo1 first", 0xe6e6e6, Phone.pixel(120, 160));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.pixel(120, 160) == 0x3c3c3c;
            }
        });
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.pixel(120, 160) == 0x782814 && new Integer(2).equals(Phone.get(ShuiHuNetMIDlet.class, "currentTrack"));
            }
        });
        assertNull(menu());
    }

    @Test
    public void t2_anyKeyShowsMenuThatWraps() throws Exception {
        Phone.press('1');
        assertEquals("新的旅程", menu().getCurrentItem());
        // Moving UP from the first entry wraps to the last one, and two DOWNs from there wrap past
        // the first entry to the second.
        Phone.press(Phone.UP);
        assertEquals("游戏退出", menu().getCurrentItem());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("旧的回忆", menu().getCurrentItem());
        // This leaves the cursor on the first entry for t3.
        Phone.press(Phone.UP);
    }

    @Test
    public void t3_helpAndAboutPageAndLeave() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Object canvas = Phone.current();
        // A 128-pixel height makes the help text overflow, and painting through Phone.screen fills
        // textRemainder.
        MainCanvas.screenHeight = 128;
        Phone.screen();
        String next = (String) Phone.get(canvas, "textRemainder");
        assertNotNull("the help text takes more than one page", next);
        Phone.press(Phone.FIRE);
        assertEquals(next, Phone.get(canvas, "currentText"));
        Phone.screen();
        assertFalse(next.equals(Phone.get(canvas, "textRemainder")));
        // The full height is restored before leaving, so later paints lay out 320 rows.
        MainCanvas.screenHeight = 320;
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.get(canvas, "showingText"));

        // Two more DOWNs move from the third entry, help, to the fifth, about, which fits on one
        // page.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.get(canvas, "aboutText"), Phone.get(canvas, "currentText"));
        Phone.screen();
        assertNull(Phone.get(canvas, "textRemainder"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.get(canvas, "showingText"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("帮助说明", menu().getCurrentItem());
    }

    @Test
    public void t4_soundSettingSwitchesAndIsStored() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, menu().submenu.markedEntry);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(ShuiHuNetMIDlet.soundOn);
        assertNull(menu().submenu);
        // Setting the flag and reading it back false proves that the off setting was stored, not
        // just held in memory.
        ShuiHuNetMIDlet.soundOn = true;
        assertFalse("read back as on a restart", ShuiHuNetMIDlet.instance.loadSoundState());
        ShuiHuNetMIDlet.soundOn = false;

        Phone.press(Phone.FIRE);
        assertEquals(1, menu().submenu.markedEntry);
        Phone.press(Phone.FIRE);
        assertTrue(ShuiHuNetMIDlet.soundOn);
        assertTrue(ShuiHuNetMIDlet.instance.loadSoundState());

        // FIRE reopens the submenu and RIGHT_SOFT closes it unchosen; a second RIGHT_SOFT leaves
        // the menu for the prompt.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(menu().submenu);
        assertEquals("音乐设置", menu().getCurrentItem());
        Phone.press(Phone.RIGHT_SOFT);
        assertNull("back to the prompt", menu());
    }

    @Test
    public void t5_exitEndsTheMidlet() throws Exception {
        Phone.press('1');
        // From the first entry, UP wraps to 游戏退出, and a null instance shows that the MIDlet ended.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertNull(ShuiHuNetMIDlet.instance);
    }
}
