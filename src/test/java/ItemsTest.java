/*
 * Drives the game menu as a player would: with LEFT_SOFT it opens, and Phone.pick chooses entries
 * by index. A cure is used on the hero or, with two in the party, on a chosen member. A weapon
 * from a chest is equipped, and a saved game is restored from the title screen. The counts come
 * from Bag, whose entries go when none are left, and the values come from the Resources tables.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game menu: items, equipment, save and 旧的回忆. */
public class ItemsTest {

    /**
     * Entry indexes in the game menu: items first, equipment second, save fourth.
     */
    static final int[] ITEMS = {0}, EQUIP = {1}, SAVE = {3};

    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame();
    }

    @Test
    public void aCureOnAHurtHero() throws Exception {
        GameScreen game = Phone.freshGame();
        Fighter hero = Phone.hero();
        hero.grantReward("金创药", 2, false);
        hero.stats[2] = 10;
        Phone.press(Phone.LEFT_SOFT);
        Phone.pick(ITEMS);
        assertEquals("金创药 x2", pickCure());
        Phone.press(Phone.FIRE);
        // 金创药 is L+100, so 10 + 100 = 110, under the hero's max HP of 120.
        assertEquals(110, hero.stats[2]);
        assertEquals(1, game.bag.count("金创药"));
    }

    /** Moves the bag menu's cursor to the cure. */
    static String pickCure() throws Exception {
        for (int k = 0; k < 5 && !Phone.topMenu().getCurrentItem().startsWith("金创药"); k++) {
            Phone.press(Phone.DOWN);
        }
        return Phone.topMenu().getCurrentItem();
    }

    @Test
    public void withTwoInThePartyChooseWhoGetsIt() throws Exception {
        GameScreen game = Phone.freshGame();
        game.runScript("join 1");
        Fighter partner = (Fighter) GameScreen.getParty(game).elementAt(1);
        partner.stats[2] = 10;
        Phone.hero().grantReward("金创药", 1, false);
        Phone.press(Phone.LEFT_SOFT);
        Phone.pick(ITEMS);
        pickCure();
        Phone.press(Phone.FIRE);
        // With two members, using the item opens a menu for choosing who gets it.
        assertEquals("用:金创药", Phone.topMenu().itemKey);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("cancel gives it back", 1, game.bag.count("金创药"));

        Phone.pick(ITEMS);
        pickCure();
        Phone.press(Phone.FIRE);
        Phone.pick(new int[]{1});
        // 10 + 100 is capped at 施恩's max HP of 100.
        assertEquals(100, partner.stats[2]);
        assertEquals(0, game.bag.count("金创药"));
        assertEquals("an entry with none left goes", 2, game.bag.size());
    }

    @Test
    public void putOnAWeaponFoundInAChest() throws Exception {
        GameScreen game = Phone.freshGame();
        // Twelve steps left and forty up reach the chest that holds 齐眉棍.
        Phone.walk(Phone.LEFT, 12);
        Phone.walk(Phone.UP, 40);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.bag.count("齐眉棍"));
        Fighter hero = Phone.hero();
        int attack = hero.getStat(9);
        Phone.press(Phone.LEFT_SOFT);
        // Equipment, the first member, the weapon slot, and then the bag entry 齐眉棍.
        Phone.pick(new int[]{1, 0, 0, 2});
        assertEquals("齐眉棍", hero.equips[0]);
        // Each weapon's attack counts twice: 2 × 10 − 2 × 6 = 8.
        assertEquals("哨棒 A+6 counts twice, 齐眉棍 A+10 too", attack + 8, hero.getStat(9));
        assertEquals(1, game.bag.count("哨棒"));
        assertEquals(0, game.bag.count("齐眉棍"));
    }

    @Test
    public void saveQuitRestartAndContinue() throws Exception {
        ShuiHuNetMIDlet.instance.display.setCurrent(new MainCanvas());
        // Key '1' and then the second title entry continue a game; without a save this starts a
        // new one.
        Phone.press('1');
        Phone.pick(new int[]{1});
        assertEquals("no save: a new game in the town", "town", Phone.hero().map.mapName);

        GameScreen game = Phone.freshGame();
        game.runScript("join 1");
        game.runScript("map field 10 2");
        Phone.walk(Phone.RIGHT, 3);
        Fighter hero = Phone.hero();
        // 1500 experience is enough for level 2, which is checked after the reload.
        hero.grantReward("经验", 1500, false);
        hero.grantReward("齐眉棍", 1, false);
        hero.setEquip("齐眉棍");
        Phone.press(Phone.LEFT_SOFT);
        Phone.pick(SAVE);

        // A new title canvas and the same keys now load the save into a new GameScreen.
        ShuiHuNetMIDlet.instance.display.setCurrent(new MainCanvas());
        Phone.press('1');
        Phone.pick(new int[]{1});
        GameScreen restored = (GameScreen) Phone.current();
        assertNotSame(game, restored);
        Fighter again = Phone.hero();
        assertEquals("field", again.map.mapName);
        assertEquals(hero.x, again.x);
        assertEquals(hero.y, again.y);
        assertEquals(2, again.stats[0]);
        assertArrayEquals(hero.stats, again.stats);
        assertArrayEquals(hero.equips, again.equips);
        assertArrayEquals(hero.skills, again.skills);
        assertEquals(2, GameScreen.getParty(restored).size());
        assertEquals(1, restored.bag.count("哨棒"));
        assertEquals(game.bag.size(), restored.bag.size());
    }
}
