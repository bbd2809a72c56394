import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The SMS shop and the revive offer through ItemUseThread and the billing stand-in. */
public class ShopTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame();
    }

    /**
     * paid is a static field, so without this reset a paid test would let the next test's
     * purchases succeed.
     */
    @After
    public void unpaid() {
        Connection.setPaid(false);
    }

    /** Buys entry i of the shop from the game menu and waits for the answer. */
    static void buy(final GameScreen game, int entry) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        // Two DOWNs and FIRE open the third game-menu entry, the shop; then entry DOWNs and FIRE
        // pick the item.
        Phone.pick(new int[]{2, entry});
        assertEquals("商城." + entry, Phone.topMenu().itemKey);
        Phone.press(Phone.FIRE);
        // busy and error are private, so they are read by reflection; the shop key leaving the top
        // menu marks success.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Boolean.FALSE.equals(Phone.get(game, "busy")) && (Boolean.TRUE.equals(Phone.get(game, "error"))
                        || !Phone.topMenu().itemKey.startsWith("商城."));
            }
        });
    }

    @Test
    public void anUnpaidPurchaseFailsAndGrantsNothing() throws Exception {
        GameScreen game = Phone.freshGame();
        buy(game, 0);
        assertEquals(Boolean.TRUE, Phone.get(game, "error"));
        // An unpaid buy of entry 0 leaves stats[4] at 100; the paid test below sees 100 + 50000 =
        // 50100.
        assertEquals(100, Phone.hero().stats[4]);
        // FIRE dismisses the error and returns to entry 0's confirm menu.
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get(game, "error"));
        assertEquals("商城.0", Phone.topMenu().itemKey);
    }

    @Test
    public void paidMoney() throws Exception {
        GameScreen game = Phone.freshGame();
        Connection.setPaid(true);
        buy(game, 0);
        assertEquals(50100, Phone.hero().stats[4]);
        assertEquals("商城", Phone.topMenu().itemKey);
    }

    @Test
    public void paidItemForOneAndForOneOfTwo() throws Exception {
        GameScreen game = Phone.freshGame();
        Connection.setPaid(true);
        // One point in stats[2] makes it visible that entry 1 refills it to getStat(7).
        Phone.hero().stats[2] = 1;
        buy(game, 1);
        assertEquals(Phone.hero().getStat(7), Phone.hero().stats[2]);

        game.runScript("join 1");
        Fighter partner = (Fighter) GameScreen.getParty(game).elementAt(1);
        partner.stats[3] = 0;
        // These two RIGHT_SOFT presses back out of the menus left open by the first purchase, so
        // buy can open the game menu again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        buy(game, 2);
        assertEquals("用:大回神丹", Phone.topMenu().itemKey);
        // One DOWN moves to the second party member, the partner at index 1.
        Phone.pick(new int[]{1});
        assertEquals(partner.getStat(8), partner.stats[3]);
    }

    @Test
    public void paidReviveAllAndMagicForAll() throws Exception {
        GameScreen game = Phone.freshGame();
        game.runScript("join 1");
        Fighter partner = (Fighter) GameScreen.getParty(game).elementAt(1);
        partner.stats[2] = 0;
        Phone.hero().stats[3] = 0;
        Connection.setPaid(true);
        buy(game, 4);
        assertFalse(partner.isDead());
        assertEquals(partner.getStat(7), partner.stats[2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        buy(game, 5);
        assertEquals(Phone.hero().getStat(8), Phone.hero().stats[3]);
        assertEquals(".全体魔法已恢复.", ((Vector) Phone.get(game, "infos")).elementAt(0));
    }

    @Test
    public void paidReviveInPlaceGoesOnWithTheBattle() throws Exception {
        final GameScreen game = Phone.freshGame();
        // Whenever the command menu is on top, this picks its fourth entry and keeps the battle
        // going until the 原地复活 offer is shown.
        game.runScript("fight -4");
        Phone.hero().stats[2] = 1;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.topMenu() != null && Phone.topMenu().itemKey.equals("命令")) {
                    Phone.pick(new int[]{3});
                }
                return Phone.topMenu() != null && Phone.topMenu().itemKey.equals("原地复活");
            }
        });
        Connection.setPaid(true);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.topMenu() != null && Phone.topMenu().itemKey.equals("命令");
            }
        });
        // After a paid revive, the battle goes on: the game is not defeated, encounterSteps is 50
        // and the hero is back among the partners.
        assertEquals(Boolean.FALSE, Phone.get(game, "defeated"));
        assertEquals(new Integer(50), Phone.get(game, "encounterSteps"));
        assertTrue(GameScreen.getPartnerList(game).contains(Phone.hero()));
        assertEquals(Boolean.TRUE, Phone.get(game, "inBattle"));
    }
}
