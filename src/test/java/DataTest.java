/*
 * Checks the game data: a map and its enemy ids read through Resources, the fallback for a map
 * name with no map of its own, and that a Fighter of every id in the tables gets full HP and MP,
 * skills and an image.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game data: maps through Resources and a Fighter of every id in the tables. */
public class DataTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame();
    }

    @Test
    public void loadMapReadsTilesAndLinesAndFallsBackToTheNameLessItsLastCharacter() throws Exception {
        GameScreen game = Phone.freshGame();
        TileMap map = new TileMap();
        map.loadMap(game, "field");
        assertEquals(23, map.getTile(9, 0));
        assertArrayEquals(new int[]{-2, -3}, (int[]) Phone.get(game, "enemyIds"));

        map.loadMap(game, "town2");
        assertEquals("town2", map.mapName);
        assertEquals("the chest at 5 5", 4, map.getTile(4, 4));
        assertEquals(-1, map.getTile(20, 0));
    }

    @Test
    public void aFighterOfEveryIdCanBeBuiltAndShown() throws Exception {
        Phone.freshGame();
        int[] ids = {0, 1, -2, -3, -4};
        for (int k = 0; k < ids.length; k++) {
            Fighter f = new Fighter(ids[k]);
            assertEquals(f.getStat(7), f.stats[2]);
            assertEquals(f.getStat(8), f.stats[3]);
            // skills[0] is not a skill, as the array below shows, so a fighter that knows one has
            // more than one entry.
            assertTrue(f.name + " knows a skill", f.skills.length > 1);
            assertEquals(ids[k] == -4, f.isBoss);
            f.showAt(100, 100);
            assertNotNull(f.bodySprite.image);
        }
        Fighter hero = new Fighter(0);
        assertEquals("哨棒 A+6 twice", 12, hero.stats[16]);
        assertEquals("布衣 D+4 twice", 8, hero.stats[17]);
        // Hero 0 learns skills 0, 3 and 4 at level 1, which the name table gives as 劈砍, 毒雾 and 回复.
        assertArrayEquals(new String[]{"0.1", "劈砍", "毒雾", "回复"}, hero.skills);
    }
}
