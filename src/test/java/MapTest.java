/*
 * Plays the town and the field through key presses and checks positions, map names, pixels and
 * script results. The tests run in name order, so a0_ sees the game made once in start, while
 * every later test starts over with freshGame. Positions are in pixels, with tiles 16 pixels wide,
 * and a press moves the hero 4 pixels. staleAfterSteps paints a view after scrolling and compares
 * it pixel by pixel with a full repaint.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 新的旅程 and the town: walking, talking, chests, step triggers, walks and joining. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    /**
     * Set once in start; only a0_ relies on it being the current screen.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.newGame();
    }

    @Test
    public void a0_newGameShowsTheTownWithTheHero() throws Exception {
        assertSame(GameScreen.instance, game);
        TileMap map = Phone.hero().map;
        assertEquals("town", map.mapName);
        assertEquals(1, GameScreen.getParty(game).size());
        Sprite sprite = Phone.hero().sprite;
        assertEquals("the hero", 0xc82828, Phone.pixel(sprite.x + 8, sprite.y + 12));
        assertEquals("grass", 0x46963c, Phone.pixel(sprite.x + 40, sprite.y + 12));
    }

    @Test
    public void walkingMovesAnimatesAndScrolls() throws Exception {
        Phone.freshGame();
        Fighter hero = Phone.hero();
        int x = hero.x;
        Object frame = Phone.get(hero.sprite, "currentFrame");
        Phone.press(Phone.LEFT);
        assertEquals(x - 4, hero.x);
        assertFalse(frame.equals(Phone.get(hero.sprite, "currentFrame")));
        // Keypad '6' moves right, undoing the LEFT step.
        Phone.press('6');
        assertEquals(x, hero.x);

        int viewX = hero.map.viewX;
        Phone.walk(Phone.LEFT, 40);
        assertTrue("the view follows near the edge", hero.map.viewX < viewX);
        // The wall stops the hero at tile column 1.
        assertEquals("stopped by the wall", 0, hero.x / 16 - 1);

        Phone.freshGame();
        hero = Phone.hero();
        Phone.walk(Phone.RIGHT, 16);
        Phone.walk(Phone.DOWN, 40);
        // Tile 2 is the water that blocks the way down.
        assertEquals("stopped by water", 2, hero.map.getTile(hero.x / 16, (hero.y + 4) / 16));
    }

    @Test
    public void scrollStepsAcrossTheBufferEdgeLeaveNoStaleTiles() throws Exception {
        Phone.freshGame();
        TileMap map = Phone.hero().map;
        // Holding the map's lock keeps other painting away from the buffer while the view is moved
        // by hand.
        synchronized (map) {
            // one step back, then two steps forward before the next paint
            map.bufferValid = false;
            // Clearing bufferValid forces a full redraw at the next paint from position 16, 16.
            map.setPosition(16, 16);
            assertEquals("wrapped strip along x", 0, staleAfterSteps(map, -4, 0, 8, 0));
            assertEquals("wrapped strip along y", 0, staleAfterSteps(map, 0, -4, 0, 8));
        }
    }

    /** Pixels that differ from a full repaint after the view moves by each (dx, dy) in turn. */
    static int staleAfterSteps(TileMap map, int dx0, int dy0, int dx1, int dy1) {
        int w = MainCanvas.screenWidth, h = MainCanvas.screenHeight;
        Image shown = Image.createImage(w, h);
        // Each paint after a setPosition draws only what the buffer needs for the move.
        map.paint(shown.getGraphics(), false);
        map.setPosition(map.viewX + dx0, map.viewY + dy0);
        map.paint(shown.getGraphics(), false);
        map.setPosition(map.viewX + dx1, map.viewY + dy1);
        map.paint(shown.getGraphics(), false);
        Image full = Image.createImage(w, h);
        // A cleared buffer gives the reference image with no reuse of earlier strips.
        map.bufferValid = false;
        map.paint(full.getGraphics(), false);
        // Both images get the same paint(…, true) so that only differences in the buffer count.
        map.paint(full.getGraphics(), true);
        map.paint(shown.getGraphics(), true);
        int[] a = new int[w * h], b = new int[w * h];
        shown.getRGB(a, 0, w, 0, 0, w, h);
        full.getRGB(b, 0, w, 0, 0, w, h);
        int stale = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                stale++;
            }
        }
        return stale;
    }

    @Test
    public void clearingTheMapSpriteLeavesNone() throws Exception {
        Phone.freshGame();
        Phone.hero().setSprite(null, 0, 0, 0, 0, 0);
        assertNull(Phone.hero().sprite);
    }

    @Test
    public void talkingToAnNpcShowsItsMessage() throws Exception {
        Phone.freshGame();
        Phone.walk(Phone.UP, 40);
        // Forty steps up place the hero facing the old man.
        assertEquals("town.老人", Phone.hero().pendingTarget.name);
        Phone.press(Phone.FIRE);
        assertTrue(((String) Phone.get(GameScreen.instance, "message")).startsWith("老人:"));
        Phone.screen();
        Phone.press(Phone.FIRE);
        // A second FIRE closes the message.
        assertNull(Phone.get(GameScreen.instance, "message"));
    }

    @Test
    public void aChestGivesItsItemOncePerTalk() throws Exception {
        GameScreen game = Phone.freshGame();
        Phone.walk(Phone.LEFT, 20);
        Phone.walk(Phone.UP, 40);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.bag.count("金创药"));
        assertEquals("获1金创药", ((java.util.Vector) Phone.get(game, "infos")).elementAt(0));
        Phone.press(Phone.FIRE);
        // Talking again gives the item again, so the count reaches 2.
        assertEquals(2, game.bag.count("金创药"));
    }

    @Test
    public void aStepTriggerLeadsToTheField() throws Exception {
        Phone.freshGame();
        Phone.walk(Phone.DOWN, 60);
        Fighter hero = Phone.hero();
        assertEquals("field", hero.map.mapName);
        // The trigger places the hero at tile (9, 1) of the field.
        assertEquals(9, hero.x / 16);
        assertEquals(1, hero.y / 16);
        assertNotNull(Phone.get(GameScreen.instance, "enemyIds"));
    }

    @Test
    public void aMoveLineWalksTheHeroThenShowsItsText() throws Exception {
        Phone.freshGame();
        Phone.walk(Phone.DOWN, 8);
        Phone.walk(Phone.LEFT, 23);
        final Fighter hero = Phone.hero();
        assertTrue(hero.moving);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return !hero.moving;
            }
        });
        // 152 − 23 × 4 + 16 = 76: the presses move 92 pixels left, then the script walks 4 steps
        // of 4 pixels back right.
        assertEquals("23 steps left, then 4 right", 152 - 23 * 4 + 16, hero.x);
        assertTrue(((String) Phone.get(GameScreen.instance, "message")).startsWith("路边有块石碑"));
    }

    @Test
    public void talkingToThePartnerMakesHimJoin() throws Exception {
        GameScreen game = Phone.freshGame();
        Phone.walk(Phone.RIGHT, 20);
        Phone.walk(Phone.UP, 40);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameScreen.getParty(game).size());
        assertEquals("施恩", ((Fighter) GameScreen.getParty(game).elementAt(1)).name);
        Phone.press(Phone.FIRE);
        // Talking again does not add him a second time.
        assertEquals(2, GameScreen.getParty(game).size());
    }
}
