/*
 * Drives whole battles through the shared game screen, reaching private state by reflection
 * through Phone and stepping the hero's command menu as a player would. Each test starts its own
 * game with freshGame, and most use fight to start a battle from a script line. command waits for
 * the menu before it picks, and waitFor conditions hold a test until an animated step has settled.
 * Expected numbers come from the tables set in Resources: stats index 2 is HP, 3 MP, 4 money, 9
 * attack and 13 speed.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battles: encounters, commands, skills, status effects, enemy turns, rewards and defeat. */
public class BattleTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame();
    }

    static Vector enemies() throws Exception {
        return (Vector) Phone.get(GameScreen.instance, "enemies");
    }

    static Fighter enemy() throws Exception {
        return (Fighter) enemies().elementAt(0);
    }

    static boolean inBattle() throws Exception {
        return ((Boolean) Phone.get(GameScreen.instance, "inBattle")).booleanValue();
    }

    /** A new game whose hero meets the given enemies. */
    static GameScreen fight(String ids) throws Exception {
        // The script line "fight" takes enemy ids, which are negative, so "-2 -2" gives two 山贼.
        GameScreen game = Phone.freshGame();
        game.runScript("fight " + ids);
        return game;
    }

    /** Waits for the hero's command menu (false when the battle ended), then picks entries by DOWN and FIRE. */
    static boolean command(int[] picks) throws Exception {
        // A menu can open only after the previous action has played out, so this waits rather than
        // checking at once; the battle ending also counts, so a loop over command stops instead of
        // hanging.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                Vector menus = GameScreen.instance.menus;
                return !inBattle() || !menus.isEmpty();
            }
        });
        // A menu that is not "命令" may be on top, such as the revive menu after a loss, and false
        // leaves it untouched for the caller.
        if (!inBattle() || !Phone.topMenu().itemKey.equals("命令")) {
            return false;
        }
        Phone.pick(picks);
        return inBattle();
    }

    /**
     * ATTACK picks the first command and then the first target; DEFEND picks the fourth command.
     */
    static final int[] ATTACK = {0, 0}, DEFEND = {3};

    @Test
    public void anEncounterInTheField() throws Exception {
        Phone.freshGame();
        // Sixty steps down cross the town's step trigger into the field map.
        Phone.walk(Phone.DOWN, 60);
        assertEquals("field", Phone.hero().map.mapName);
        // Encounters come from walking, so the hero paces ten steps down and ten up in turn, at
        // most 200 presses.
        for (int k = 0; k < 200 && !inBattle(); k++) {
            Phone.press(k / 10 % 2 == 0 ? Phone.DOWN : Phone.UP);
        }
        assertTrue(inBattle());
        // Only ids -2 and -3 may appear, as they are the field's enemyIds.
        for (int k = 0; k < enemies().size(); k++) {
            int id = ((Fighter) enemies().elementAt(k)).id;
            assertTrue(id == -2 || id == -3);
        }
        assertTrue(Phone.hero().shown);
        // Track 2 plays in battle; after a win track 1 plays again.
        assertEquals(new Integer(2), Phone.get(ShuiHuNetMIDlet.class, "currentTrack"));
    }

    @Test
    public void attackingAndWinningGiveExpMoneyAndLevelUps() throws Exception {
        GameScreen game = fight("-2 -2");
        Fighter hero = Phone.hero();
        // Attack 500 against a 山贼's 50 max HP.
        hero.stats[9] = 500;
        while (command(ATTACK)) {
        }
        assertEquals(2, hero.stats[0]);
        // The hero starts with 100 money and each 山贼 drops 40: 100 + 2 × 40 = 180.
        assertEquals("money dropped by two 山贼", 180, hero.stats[4]);
        assertTrue(((Vector) Phone.get(game, "infos")).contains(".武松升级了."));
        // 冰刃 is skill index 1, which hero 0 learns at level 2 in the learn table.
        assertEquals("冰刃", hero.skills[2]);
        assertFalse(hero.shown);
        assertEquals(new Integer(1), Phone.get(ShuiHuNetMIDlet.class, "currentTrack"));
    }

    @Test
    public void aDamageSkillThenPoisonThatHurtsEachTurn() throws Exception {
        fight("-2");
        Fighter hero = Phone.hero();
        int mp = hero.stats[3];
        // Skill command, then the first skill 劈砍 (L+-40, cost M+-4), then the first enemy.
        command(new int[]{1, 0, 0});
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return enemy().stats[2] < 50;
            }
        });
        assertEquals("劈砍 costs 4", mp - 4, hero.stats[3]);
        // HP is reset to the full 50 so the poison tries below are not cut short by a kill.
        enemy().stats[2] = 50;
        // 毒雾 hits at rate 70, so it may miss; up to ten tries, each waiting until no menu is open
        // and no action is queued.
        for (int k = 0; k < 10 && !"中毒".equals(enemy().status); k++) {
            command(new int[]{1, 1, 0});
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() throws Exception {
                    return GameScreen.instance.menus.isEmpty() && ((Vector) Phone.get(GameScreen.instance, "actions")).isEmpty();
                }
            });
        }
        assertEquals("中毒", enemy().status);
        assertNotNull("the status icon", ((Sprite) Phone.get(enemy(), "statusIcon")).image);
        int hp = enemy().stats[2];
        command(DEFEND);
        // No picks: this only waits until the hero's next menu, after the enemy's turn has run.
        command(new int[0]);
        assertTrue("poison hurt on the enemy's turn", enemy().stats[2] < hp);
    }

    @Test
    public void aSkillsTextAndOneThatCanNotBePaidForIsRefused() throws Exception {
        GameScreen game = fight("-2");
        // MP 0 is below 劈砍's cost of 4.
        Phone.hero().stats[3] = 0;
        command(new int[]{1});
        Phone.press('*');
        // The label comes from 劈砍's tag L+-40.
        assertEquals("损血40", ((String[]) Phone.get(game, "skillLabels"))[0]);
        Phone.press(Phone.FIRE);
        // The refused skill leaves the skill menu ("法术") open.
        assertEquals("无法使用劈砍", ((Vector) Phone.get(game, "infos")).elementAt(0));
        assertEquals("法术", Phone.topMenu().itemKey);
    }

    @Test
    public void anItemWithSkInspectShowsAPanelUntilAKey() throws Exception {
        GameScreen game = fight("-2");
        Phone.hero().grantReward("照妖镜", 1, false);
        // Item command, then the third entry of the item menu.
        command(new int[]{2, 2});
        assertSame(Phone.hero(), game.inspectedChar);
        Phone.press(Phone.FIRE);
        assertNull(game.inspectedChar);
    }

    @Test
    public void healDefendAndEnemiesActOnTheirOwn() throws Exception {
        fight("-2");
        Fighter hero = Phone.hero();
        hero.stats[2] = 30;
        // 回复 (L+40% M) is the hero's third skill at level 1, after 劈砍 and 毒雾.
        command(new int[]{1, 2, 0});
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.hero().stats[2] > 30;
            }
        });
        command(DEFEND);
        assertTrue(hero.defending);
        int hp = hero.stats[2];
        // Enemy actions are left to the game, so up to twenty defended rounds are allowed for one
        // hit.
        for (int k = 0; k < 20 && hero.stats[2] == hp; k++) {
            command(DEFEND);
        }
        assertTrue("the enemy attacked", hero.stats[2] < hp);
    }

    @Test
    public void aHealByNameLeechAndAHitToExactlyZero() throws Exception {
        fight("-2");
        // Waits for the first command menu so the fighters exist before they are called on
        // directly.
        command(new int[0]);
        Fighter hero = Phone.hero();
        hero.stats[2] = 10;
        Fighter.useSkill(hero, hero, "回复");
        assertTrue("回复 by its name heals", hero.stats[2] > 10);

        hero.stats[2] = 50;
        // Sets speed (index 13) to 1000.
        hero.stats[13] = 1000;
        Fighter.calcAttackDamage(hero, enemy(), "吸血刀 A+6 LeechL+10 ");
        assertEquals("the attacker's weapon leeches", 60, hero.stats[2]);

        enemy().acted = true;
        // Takes away all of the enemy's HP, bringing it to exactly zero.
        enemy().changeHp(enemy().stats[2]);
        assertFalse("no action left to a fighter at 0 HP", enemy().acted);
    }

    @Test
    public void aRevivedHeroComesBackIntoTheTurnOrder() throws Exception {
        GameScreen game = Phone.freshGame();
        // "join 1" adds 施恩, who knows 复活 from level 1.
        game.runScript("join 1");
        Phone.hero().stats[2] = 0;
        game.runScript("fight -2");
        assertFalse(GameScreen.getPartnerList(game).contains(Phone.hero()));
        // 施恩's second skill is 复活 (L+50% M), cast on the first target, the fallen hero.
        command(new int[]{1, 1, 0});
        while (command(DEFEND) && GameScreen.getCurrentFighter(game) != Phone.hero()) {
        }
        assertFalse(Phone.hero().isDead());
        assertSame(Phone.hero(), GameScreen.getCurrentFighter(game));
    }

    @Test
    public void theBossBattleFromItsScript() throws Exception {
        GameScreen game = Phone.freshGame();
        game.runScript("map field 12 16");
        // The step count is set high so no random encounter comes first.
        GameScreen.setEncounterSteps(game, 999);
        for (int k = 0; k < 20 && !Phone.hero().moving && !inBattle(); k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return inBattle();
            }
        });
        assertTrue(enemy().isBoss);
        // The names table holds "BOSS:猛虎" for id -4, and the name is expected without that prefix.
        assertEquals("猛虎", enemy().name);
    }

    @Test
    public void losingEndsInGameOverAndTheTitleMenu() throws Exception {
        // Id -4 is 猛虎, the strongest entry in the stat table.
        final GameScreen game = fight("-4");
        Phone.hero().stats[2] = 1;
        while (command(DEFEND)) {
        }
        // After the loss the revive menu is on top and command returns false.
        assertEquals("原地复活", Phone.topMenu().itemKey);
        assertEquals(new Integer(4), Phone.get(ShuiHuNetMIDlet.class, "currentTrack"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                // The error flag becomes true once the revive choice has been refused.
                return Boolean.TRUE.equals(Phone.get(game, "error"));
            }
        });
        assertTrue(Phone.hero().isDead());
        Phone.press(Phone.FIRE);
        // A second FIRE starts the game-over frames, and then the title canvas with its menu comes
        // back.
        assertTrue(((Integer) Phone.get(game, "gameOverFrames")).intValue() > 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.current() instanceof MainCanvas && Phone.get(Phone.current(), "menu") != null;
            }
        });
    }
}
