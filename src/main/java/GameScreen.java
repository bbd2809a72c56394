import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game: the map and its scripts, battles, the game menu with the bag, equipment, the SMS shop
 * and saving. Its own thread drives the battle turns and the repaints until exiting is set.
 */
public class GameScreen extends FullCanvas implements Runnable {

    /**
     * The most recently constructed screen.
     */
    static GameScreen instance;
    static Random rnd = new Random();

    /** Open menus; the last one takes the keys. */
    Vector menus = new Vector();
    Bag bag = new Bag();
    boolean walkBlocked;
    boolean skipPaint;
    boolean showFlash;
    Image statusIconSheet;
    /** The fighter whose panel is shown until a key. */
    Fighter inspectedChar;
    int versionCode = 1;

    private final TileMap map = new TileMap();
    private final Vector party = new Vector();
    private final Vector npcs = new Vector();
    private final Vector talkLines = new Vector();
    private final Vector onLines = new Vector();
    private final Vector infos = new Vector();
    private int infoTimer;
    private String message;
    private String messageRest;
    private int[] enemyIds;
    private int encounterSteps;
    private boolean slowStep;

    private boolean inBattle;
    private final Vector enemies = new Vector();
    private final Vector partnerList = new Vector();
    private final Vector actions = new Vector();
    private Fighter currentFighter;
    private int flashFrames;
    private boolean defeated;
    private boolean busy;
    private boolean error;
    private int gameOverFrames;
    private boolean exiting;
    private String[] skillLabels;
    private final String[][] itemTable = {{"商城", "50000金钱", "大还丹", "大回神丹", "万灵丹", "全体复活", "全体回魔"}};

    public GameScreen(boolean newGame) {
        instance = this;
        statusIconSheet = Resources.loadImage("status.png");
        StatusEffect.loadIcons();
        Image tiles = Resources.loadImage("tiles.png");
        // Cuts the top row of tiles.png into 16x16 cells. For example, a 168 px wide sheet gives
        // 10 tiles and the leftover 8 px are dropped.
        Image[] tileImages = new Image[tiles.getWidth() / 16];
        for (int k = 0; k < tileImages.length; k++) {
            tileImages[k] = Image.createImage(tiles, k * 16, 0, 16, 16, 0);
        }
        map.setTileImages(tileImages);
        // A new game skips load(). A failed load has already emptied party and bag, so the start
        // below begins clean.
        if (newGame || !load()) {
            party.addElement(new Fighter(0));
            setLeaderSprite();
            // The centre of 1-based tile (10, 12): 10*16-8 = 152, 12*16-8 = 184.
            enterMap("town", 10 * 16 - 8, 12 * 16 - 8);
        }
        new Thread(this).start();
    }

    private Fighter leader() {
        return (Fighter) party.elementAt(0);
    }

    private void setLeaderSprite() {
        Image strip = Resources.loadImage("hero.png");
        leader().map = map;
        leader().setSprite(strip, 0, 0, strip.getWidth(), strip.getHeight(), 9);
    }

    /** Loads the map with the hero's feet at (px, py) in map pixels. */
    private synchronized void enterMap(String name, int px, int py) {
        // paint returns early while this is set.
        skipPaint = true;
        // Script lines, NPCs and the encounter list belong to the old map; the new map starts with
        // none of them.
        talkLines.removeAllElements();
        onLines.removeAllElements();
        npcs.removeAllElements();
        enemyIds = null;
        map.loadMap(this, name);
        map.bufferValid = false;
        // Centres the view on the hero. For example, a 240x320 screen with the hero at (152, 184)
        // gives a view at (32, 24).
        map.setPosition(px - MainCanvas.screenWidth / 2, py - MainCanvas.screenHeight / 2);
        leader().setPosition(px, py);
        // Steps before the next random encounter, from 20 to 40.
        encounterSteps = randomRange(20, 40);
        skipPaint = false;
        ShuiHuNetMIDlet.playMusic(1, 0, true);
    }

    /**
     * Runs one script line "tag fields...". Tiles count from 1.
     */
    public synchronized void runScript(String line) {
        if (line == null) {
            return;
        }
        // The first field is the tag; everything after it is handed to that tag.
        String tag = Message2.subString(line, 0, 1);
        String rest = Message2.subString(line, 1);
        if ("talkto".equals(tag)) {
            talkLines.addElement(rest);
        } else if ("on".equals(tag)) {
            onLines.addElement(rest);
        } else if ("move".equals(tag)) {
            leader().onMessage(new Message2(), "move", rest);
        } else if ("MSG".equals(tag)) {
            message = rest;
            messageRest = null;
        } else if ("npc".equals(tag)) {
            Sprite npc = new Sprite(map.mapName + "." + Message2.subString(rest, 0, 1));
            Image strip = Resources.loadImage(Message2.subString(rest, 1, 1));
            npc.setImage(strip, 0, 0, strip.getWidth(), strip.getHeight(), 9);
            // Centres the NPC on its tile and sets its bottom on the tile's bottom edge. For
            // example, tile column 3 and a 24 px frame give x = 2*16+8-12 = 28.
            npc.setPosition(tileField(rest, 2) * 16 + 8 - npc.frameStride / 2,
                    tileField(rest, 3) * 16 + 16 - npc.cellHeight);
            npcs.addElement(npc);
        } else if ("map".equals(tag)) {
            // Fields are the map name, then the 1-based tile column and row. The hero's feet go to
            // that tile's centre.
            enterMap(Message2.subString(rest, 0, 1), tileField(rest, 1) * 16 + 8, tileField(rest, 2) * 16 + 8);
        } else if ("getThing".equals(tag)) {
            leader().grantReward(Message2.subString(rest, 0, 1), Integer.parseInt(Message2.subString(rest, 1, 1)), true);
        } else if ("join".equals(tag)) {
            int id = Integer.parseInt(Message2.subString(rest, 0, 1));
            // An id already in the party joins nothing.
            for (int k = 0; k < party.size(); k++) {
                if (((Fighter) party.elementAt(k)).id == id) {
                    return;
                }
            }
            Fighter partner = new Fighter(id);
            party.addElement(partner);
            addInfo(partner.name + "加入了队伍");
        } else if ("enemy".equals(tag)) {
            enemyIds = parseIds(rest);
        } else if ("fight".equals(tag)) {
            startBattle(parseIds(rest));
        }
    }

    private static int tileField(String s, int field) {
        // Turns 1-based script tiles into 0-based ones, so "1" gives 0. A non-number throws
        // NumberFormatException.
        return Integer.parseInt(Message2.subString(s, field, 1)) - 1;
    }

    private static int[] parseIds(String s) {
        Vector ids = new Vector();
        // Reads fields until there are no more. For example, "3 3 7" gives {3, 3, 7}, with repeats
        // kept.
        for (int k = 0; Message2.subString(s, k, 1) != null; k++) {
            ids.addElement(Message2.subString(s, k, 1));
        }
        int[] result = new int[ids.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = Integer.parseInt((String) ids.elementAt(k));
        }
        return result;
    }

    /** The NPC sprite whose box meets the given box in map pixels, or null. */
    public Sprite getSpriteAt(int x, int y, int w, int h) {
        for (int k = 0; k < npcs.size(); k++) {
            Sprite npc = (Sprite) npcs.elementAt(k);
            if (Sprite.intersects(x, y, w, h, npc.x, npc.y, npc.frameStride, npc.cellHeight)) {
                return npc;
            }
        }
        return null;
    }

    /** Shows the text at the top of the screen for a moment, newest first. */
    public void addInfo(String text) {
        // Newest first, at most 5 kept. Each add restarts the 30-tick timer, about 2.4 s at 80 ms
        // a tick, after which run() clears them all.
        infos.insertElementAt(text, 0);
        if (infos.size() > 5) {
            infos.removeElementAt(5);
        }
        infoTimer = 30;
    }

    /** Hands the map's lines to the hero until one of them is taken. */
    private void runLines(Vector lines, String tag, boolean atRest) {
        Message2 msg = new Message2();
        msg.atRest = atRest;
        // Loops over a copy so lines added or cleared while a line runs do not disturb the loop.
        String[] copy = new String[lines.size()];
        lines.copyInto(copy);
        for (int k = 0; k < copy.length; k++) {
            // Every line still gets the message; once one returns true, the rest see handled set.
            if (leader().onMessage(msg, tag, copy[k])) {
                msg.handled = true;
            }
        }
    }

    private void walk(int dx, int dy) {
        Fighter hero = leader();
        // No new step while the previous one still animates.
        if (hero.moving) {
            return;
        }
        int oldX = hero.x, oldY = hero.y;
        walkBlocked = false;
        hero.stepBy(dx, dy);
        // A blocked step runs no "on" lines and counts no encounter step.
        if (hero.x == oldX && hero.y == oldY) {
            return;
        }
        runLines(onLines, "on", true);
        if (enemyIds != null && !inBattle) {
            // While halfEncounterLeft is above 0, only every other step counts, which halves the
            // encounter rate.
            slowStep = !slowStep;
            if (Fighter.halfEncounterLeft <= 0 || slowStep) {
                encounterSteps--;
            }
            if (encounterSteps <= 0) {
                // Draws 1 to 3 enemies from enemyIds, with repeats allowed. The counter is
                // refilled in win().
                int[] ids = new int[randomRange(1, 3)];
                for (int k = 0; k < ids.length; k++) {
                    ids[k] = enemyIds[randomRange(0, enemyIds.length - 1)];
                }
                startBattle(ids);
            }
        }
    }

    /*--------------------------------- battle ---------------------------------*/

    private synchronized void startBattle(int[] ids) {
        inBattle = true;
        showFlash = true;
        // White flash for 6 ticks, about 480 ms, during which keys are ignored.
        flashFrames = 6;
        message = null;
        menus.removeAllElements();
        actions.removeAllElements();
        enemies.removeAllElements();
        partnerList.removeAllElements();
        for (int k = 0; k < ids.length; k++) {
            Fighter enemy = new Fighter(ids[k]);
            enemy.showAt(60, 80 + k * 80);
            enemies.addElement(enemy);
        }
        for (int k = 0; k < party.size(); k++) {
            Fighter hero = (Fighter) party.elementAt(k);
            hero.showAt(180, 100 + k * 90);
            // Dead heroes stay in the party and are drawn, but only living ones are in
            // partnerList; battleTick re-syncs the list.
            if (!hero.isDead()) {
                partnerList.addElement(hero);
            }
        }
        currentFighter = leader();
        ShuiHuNetMIDlet.playMusic(2, 0, true);
    }

    public void queueAction(StatusEffect effect) {
        actions.addElement(effect);
    }

    private Vector fighters() {
        Vector all = new Vector();
        for (int k = 0; k < enemies.size(); k++) {
            all.addElement(enemies.elementAt(k));
        }
        for (int k = 0; k < party.size(); k++) {
            all.addElement(party.elementAt(k));
        }
        return all;
    }

    private static Vector living(Vector fighters) {
        Vector alive = new Vector();
        for (int k = 0; k < fighters.size(); k++) {
            if (!((Fighter) fighters.elementAt(k)).isDead()) {
                alive.addElement(fighters.elementAt(k));
            }
        }
        return alive;
    }

    /**
     * One step per 80 ms tick, in order: the flash, then queued effects, then waits for attacks,
     * menus or the shop. After those come the win or defeat checks and at most one new turn.
     */
    private synchronized void battleTick() {
        if (flashFrames > 0) {
            if (--flashFrames == 0) {
                showFlash = false;
            }
            return;
        }
        if (!actions.isEmpty()) {
            // Only the front effect advances; it leaves the queue once it is no longer active.
            StatusEffect effect = (StatusEffect) actions.firstElement();
            effect.update();
            if (!effect.active) {
                actions.removeElement(effect);
            }
            return;
        }
        Vector all = fighters();
        for (int k = 0; k < all.size(); k++) {
            Fighter f = (Fighter) all.elementAt(k);
            if (f.resultReady || f.pendingAttack) {
                return;
            }
        }
        if (!menus.isEmpty() || busy || defeated || gameOverFrames > 0) {
            return;
        }
        for (int k = 0; k < party.size(); k++) {
            Fighter hero = (Fighter) party.elementAt(k);
            if (hero.isDead()) {
                partnerList.removeElement(hero);
            } else if (partnerList.indexOf(hero) == -1) {
                partnerList.addElement(hero);
            }
        }
        // Win is checked before defeat, so if both sides fall at once the battle counts as won.
        if (living(enemies).isEmpty()) {
            win();
            return;
        }
        if (partnerList.isEmpty()) {
            defeated = true;
            ShuiHuNetMIDlet.playMusic(4, 1, true);
            openMenu("原地复活", new String[]{"原地复活", "放弃"});
            return;
        }
        // fighters() lists enemies before the party, so a ready enemy acts before a hero on the
        // same tick.
        for (int k = 0; k < all.size(); k++) {
            Fighter f = (Fighter) all.elementAt(k);
            if (f.isDead()) {
                continue;
            }
            f.updateTurn();
            if (f.actionDone) {
                f.actionDone = false;
                if (f.isDead()) {
                    // poisoned to death at the start of its turn
                    f.clearHitFlag();
                } else if (f.id >= 0) {
                    currentFighter = f;
                    openMenu("命令", new String[]{"攻击", "法术", "物品", "防御"});
                } else {
                    enemyTurn(f);
                }
                return;
            }
        }
    }

    private void enemyTurn(Fighter enemy) {
        // Not empty here: battleTick returns before this when partnerList has no living hero.
        Vector heroes = living(partnerList);
        String skill = enemy.pickSkill();
        if (skill != null && enemy.canUse(skill)) {
            String text = StatusEffect.resolveName(skill);
            // Friendly skills, tagged M or containing "回复" or "复活", aim at the enemy's own living
            // side.
            Vector pool = isFriendly(text) ? living(enemies) : heroes;
            Fighter[] targets;
            if (StatusEffect.hasTagS(text)) {
                targets = new Fighter[]{enemy};
            } else if (StatusEffect.hasTagA(text)) {
                targets = toArray(pool);
            } else {
                targets = new Fighter[]{(Fighter) pool.elementAt(randomRange(0, pool.size() - 1))};
            }
            queueAction(new StatusEffect(enemy, targets, skill));
            return;
        }
        // With no usable skill the enemy makes a plain attack on a random living hero.
        enemy.targets = new Fighter[]{(Fighter) heroes.elementAt(randomRange(0, heroes.size() - 1))};
        enemy.pendingAttack = true;
        enemy.clearHitFlag();
    }

    private static boolean isFriendly(String skillText) {
        return StatusEffect.hasTagM(skillText) || skillText.indexOf("回复") != -1 || skillText.indexOf("复活") != -1;
    }

    private static Fighter[] toArray(Vector fighters) {
        Fighter[] result = new Fighter[fighters.size()];
        fighters.copyInto(result);
        return result;
    }

    private void win() {
        // Only heroes alive at the win gain experience, each the sum over all enemies. The money
        // is summed once and goes to the leader.
        Vector heroes = living(party);
        int money = 0;
        for (int k = 0; k < enemies.size(); k++) {
            money += Fighter.getMoneyDrop((Fighter) enemies.elementAt(k));
        }
        for (int h = 0; h < heroes.size(); h++) {
            Fighter hero = (Fighter) heroes.elementAt(h);
            int exp = 0;
            for (int k = 0; k < enemies.size(); k++) {
                exp += Fighter.calcExp(hero, (Fighter) enemies.elementAt(k));
            }
            hero.grantReward("经验", exp, true);
        }
        leader().grantReward("金钱", money, true);
        Vector all = fighters();
        for (int k = 0; k < all.size(); k++) {
            ((Fighter) all.elementAt(k)).hide();
        }
        enemies.removeAllElements();
        inBattle = false;
        // Refilled only when exhausted, so a scripted fight keeps the remaining step count.
        if (encounterSteps <= 0) {
            encounterSteps = randomRange(20, 40);
        }
        ShuiHuNetMIDlet.playMusic(1, 0, true);
    }

    /** Ends a hero's turn that queued no effect. */
    private void endTurn(Fighter hero) {
        menus.removeAllElements();
        hero.clearHitFlag();
    }

    private void gameOver() {
        menus.removeAllElements();
        // 25 ticks, about 2 s, after which run() switches to a new MainCanvas.
        gameOverFrames = 25;
    }

    /*--------------------------------- menus ---------------------------------*/

    private Menu openMenu(String key, String[] entries) {
        // One row: the key first, then the entries.
        String[] row = new String[entries.length + 1];
        row[0] = key;
        System.arraycopy(entries, 0, row, 1, entries.length);
        Menu menu = new Menu(key);
        menu.setWrap(true, 8);
        // Each nested menu sits 16 px further right and down. For example, the third opens at (40,
        // 72).
        menu.setItems(new String[][]{row}, 8 + menus.size() * 16, 40 + menus.size() * 16, false);
        menus.addElement(menu);
        return menu;
    }

    private String[] names(Vector fighters) {
        String[] result = new String[fighters.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = ((Fighter) fighters.elementAt(k)).name;
        }
        return result;
    }

    private void openBag() {
        String[] entries = new String[bag.size()];
        for (int k = 0; k < entries.length; k++) {
            entries[k] = bag.nameAt(k) + " x" + bag.countAt(k);
        }
        openMenu("物品", entries);
    }

    /** The pieces of slot c (0 weapons, 1 armour, 2 accessories) that the fighter can wear. */
    private static Vector pieces(Fighter f, int c) {
        String[][] rows = f.getEquipNames(c);
        Vector result = new Vector();
        for (int r = 0; r < rows.length; r++) {
            for (int k = 1; k < rows[r].length; k++) {
                if (result.indexOf(rows[r][k]) == -1) {
                    result.addElement(rows[r][k]);
                }
            }
        }
        return result;
    }

    private void choose(Menu menu, String item, int index) {
        String key = menu.itemKey;
        if (item == null) {
            return;
        }
        if ("游戏".equals(key)) {
            if (index == 0) {
                openBag();
            } else if (index == 1) {
                openMenu("装备", names(party));
            } else if (index == 2) {
                openMenu("商城", new String[]{itemTable[0][1], itemTable[0][2], itemTable[0][3],
                    itemTable[0][4], itemTable[0][5], itemTable[0][6]});
            } else {
                save();
                menus.removeAllElements();
                addInfo("游戏已保存");
            }
        } else if ("物品".equals(key)) {
            // The item leaves the bag before use. If the "用:" target menu is cancelled,
            // cancelled() puts it back.
            String name = bag.nameAt(index);
            bag.addItem(name, -1);
            menus.removeElement(menu);
            useItem(name);
        } else if (key.startsWith("用:")) {
            menus.removeElement(menu);
            applyItem((Fighter) party.elementAt(index), key.substring(2));
        } else if ("装备".equals(key)) {
            openMenu("部位:" + index, new String[]{"武器", "防具", "饰品"});
        } else if (key.startsWith("部位:")) {
            Fighter f = (Fighter) party.elementAt(Integer.parseInt(key.substring(3)));
            Vector pieces = pieces(f, index);
            String[] entries = new String[pieces.size()];
            pieces.copyInto(entries);
            openMenu("换装:" + key.substring(3), entries);
        } else if (key.startsWith("换装:")) {
            Fighter f = (Fighter) party.elementAt(Integer.parseInt(key.substring(3)));
            if (bag.count(item) > 0) {
                bag.addItem(item, -1);
                f.setEquip(item);
                addInfo(f.name + "装备了" + item);
            } else {
                addInfo("没有" + item);
            }
        } else if ("商城".equals(key)) {
            openMenu("商城." + index, new String[]{"购买" + item, "取消"});
        } else if (key.startsWith("商城.") || "原地复活".equals(key)) {
            if (index == 0) {
                busy = true;
                new ItemUseThread(this, menu).start();
            } else if (defeated) {
                gameOver();
            } else {
                menus.removeElement(menu);
            }
        } else if ("命令".equals(key)) {
            Fighter hero = currentFighter;
            if (index == 0) {
                openMenu("攻击", names(living(enemies)));
            } else if (index == 1) {
                // skills[0] is left out, so spell menu entry k is skill k+1.
                String[] skills = new String[hero.skills.length - 1];
                System.arraycopy(hero.skills, 1, skills, 0, skills.length);
                openMenu("法术", skills);
            } else if (index == 2) {
                openBag();
            } else {
                hero.defending = true;
                endTurn(hero);
            }
        } else if ("攻击".equals(key)) {
            // The menu index matches living(enemies) here because no tick advances the battle
            // while a menu is open.
            currentFighter.targets = new Fighter[]{(Fighter) living(enemies).elementAt(index)};
            currentFighter.pendingAttack = true;
            endTurn(currentFighter);
        } else if ("法术".equals(key)) {
            String text = StatusEffect.resolveName(item);
            Vector pool = heroTargets(text);
            if (!currentFighter.canUse(item)) {
                addInfo("无法使用" + item);
            } else if (StatusEffect.hasTagS(text)) {
                castSkill(item, new Fighter[]{currentFighter});
            } else if (StatusEffect.hasTagA(text)) {
                castSkill(item, toArray(pool));
            } else {
                openMenu("目标:" + item, names(pool));
            }
        } else if (key.startsWith("目标:")) {
            String skill = key.substring(3);
            Vector pool = heroTargets(StatusEffect.resolveName(skill));
            castSkill(skill, new Fighter[]{(Fighter) pool.elementAt(index)});
        }
    }

    /** Whom a hero's skill can aim at: the party for friendly skills, else the living enemies. */
    private Vector heroTargets(String skillText) {
        // The party includes dead members, so friendly skills can reach them.
        return isFriendly(skillText) ? party : living(enemies);
    }

    private void castSkill(String skill, Fighter[] targets) {
        menus.removeAllElements();
        queueAction(new StatusEffect(currentFighter, targets, skill));
    }

    /** A menu left with the cancel key. */
    private void cancelled(Menu menu) {
        if (menu.itemKey.startsWith("用:")) {
            bag.addItem(menu.itemKey.substring(2), 1);
        } else if ("原地复活".equals(menu.itemKey)) {
            gameOver();
        }
    }

    /** Uses an item taken out of the bag: at once with one party member, else the party picks. */
    public void useItem(String name) {
        if (party.size() <= 1) {
            applyItem(leader(), name);
        } else {
            openMenu("用:" + name, names(party));
        }
    }

    private void applyItem(Fighter f, String name) {
        ShuiHuNetMIDlet.playMusic(5, 1, false);
        f.applyItem(name);
        if (inBattle) {
            // Using an item in battle ends the current hero's turn.
            endTurn(currentFighter);
        }
    }

    public void applyOne(Fighter f) {
        applyItem(f, itemTable[0][2]);
    }

    public void applyTwo(Fighter f) {
        applyItem(f, itemTable[0][3]);
    }

    public void applyThree(Fighter f) {
        applyItem(f, itemTable[0][4]);
    }

    /*--------------------------------- save ---------------------------------*/

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: map, x, y, party count, then per member id, every stat, 3 equips, skill
            // count and skills. After that come the bag count and name/count pairs. load() must
            // read in this exact order.
            out.writeUTF(map.mapName);
            out.writeInt(leader().x);
            out.writeInt(leader().y);
            out.writeInt(party.size());
            for (int k = 0; k < party.size(); k++) {
                Fighter f = (Fighter) party.elementAt(k);
                out.writeInt(f.id);
                for (int s = 0; s < f.stats.length; s++) {
                    out.writeInt(f.stats[s]);
                }
                for (int s = 0; s < 3; s++) {
                    out.writeUTF(f.equips[s]);
                }
                out.writeInt(f.skills.length);
                for (int s = 0; s < f.skills.length; s++) {
                    out.writeUTF(f.skills[s]);
                }
            }
            out.writeInt(bag.size());
            for (int k = 0; k < bag.size(); k++) {
                out.writeUTF(bag.nameAt(k));
                out.writeInt(bag.countAt(k));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            addInfo("保存失败");
        }
    }

    /** Restores the saved game; false when there is none. */
    private boolean load() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String mapName = in.readUTF();
            int x = in.readInt();
            int y = in.readInt();
            // The stat count comes from new Fighter(id), so it must match the count written by
            // save().
            for (int k = in.readInt(); k > 0; k--) {
                Fighter f = new Fighter(in.readInt());
                for (int s = 0; s < f.stats.length; s++) {
                    f.stats[s] = in.readInt();
                }
                for (int s = 0; s < 3; s++) {
                    f.equips[s] = in.readUTF();
                }
                f.skills = new String[in.readInt()];
                for (int s = 0; s < f.skills.length; s++) {
                    f.skills[s] = in.readUTF();
                }
                party.addElement(f);
            }
            // Entries with a count of 0 or less are dropped by addItem.
            bag = new Bag();
            for (int k = in.readInt(); k > 0; k--) {
                bag.addItem(in.readUTF(), in.readInt());
            }
            setLeaderSprite();
            enterMap(mapName, x, y);
            return true;
        } catch (Exception e) {
            // Any failure, from no store to a short record, leaves an empty party and bag for the
            // new-game path.
            party.removeAllElements();
            bag = new Bag();
            return false;
        }
    }

    /*--------------------------------- keys ---------------------------------*/

    protected synchronized void keyPressed(int keyCode) {
        // Keys are ignored while a purchase is sending, while exiting or the map loads, during
        // game over and during the flash.
        if (busy || exiting || skipPaint || gameOverFrames > 0 || showFlash) {
            return;
        }
        int action = 0;
        try {
            // getGameAction may throw on some key codes; number keys and -6 are mapped below
            // anyway.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode == KEY_NUM2) {
            action = UP;
        } else if (keyCode == KEY_NUM8) {
            action = DOWN;
        } else if (keyCode == KEY_NUM4) {
            action = LEFT;
        } else if (keyCode == KEY_NUM6) {
            action = RIGHT;
        } else if (keyCode == KEY_NUM5 || keyCode == -6) {
            action = FIRE;
        }
        boolean cancel = keyCode == -7;
        // Each overlay in turn takes one key press and stops there: error, fighter panel, message,
        // then menus.
        if (error) {
            error = false;
            if (defeated) {
                gameOver();
            }
            return;
        }
        if (inspectedChar != null) {
            inspectedChar = null;
            return;
        }
        if (message != null) {
            // messageRest was set by the last paint to the text that did not fit.
            message = messageRest;
            messageRest = null;
            return;
        }
        if (!menus.isEmpty()) {
            Menu menu = (Menu) menus.lastElement();
            skillLabels = null;
            // Star on the spell menu shows the highlighted skill's stat labels.
            if (keyCode == KEY_STAR && "法术".equals(menu.itemKey)) {
                skillLabels = Fighter.buildStatLabels(StatusEffect.resolveName(menu.getCurrentItem()));
            } else if (action == FIRE) {
                choose(menu, menu.getCurrentItem(), menu.getSelectedIndex());
            } else if (!cancel || !"命令".equals(menu.itemKey)) {
                menu.handleInput(keyCode, action, cancel);
                if (menu.closed) {
                    menus.removeElement(menu);
                    cancelled(menu);
                }
            }
            return;
        }
        if (inBattle || leader().moving) {
            return;
        }
        // Checked before FIRE, so -6 opens the game menu on the map but selects inside menus.
        if (keyCode == -6) {
            openMenu("游戏", new String[]{"物品", "装备", "商城", "保存"});
        } else if (action == FIRE) {
            if (leader().pendingTarget != null || walkBlocked) {
                runLines(talkLines, "talkto", false);
            }
        } else if (action == UP) {
            walk(0, -4);
        } else if (action == DOWN) {
            walk(0, 4);
        } else if (action == LEFT) {
            walk(-4, 0);
        } else if (action == RIGHT) {
            walk(4, 0);
        }
    }

    protected void keyRepeated(int keyCode) {
        // Repeats only drive walking on the map.
        if (menus.isEmpty() && message == null && !inBattle) {
            keyPressed(keyCode);
        }
    }

    /*--------------------------------- drawing ---------------------------------*/

    public void run() {
        while (!exiting) {
            try {
                // Clears the info lines once their timer runs out.
                if (infoTimer > 0 && --infoTimer == 0) {
                    infos.removeAllElements();
                }
                if (gameOverFrames > 0 && --gameOverFrames == 0) {
                    exiting = true;
                    ShuiHuNetMIDlet.instance.display.setCurrent(new MainCanvas());
                    return;
                }
                if (inBattle) {
                    battleTick();
                }
                repaint();
                serviceRepaints();
                Thread.sleep(80L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        int w = MainCanvas.screenWidth, h = MainCanvas.screenHeight;
        if (skipPaint || exiting) {
            return;
        }
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (showFlash) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
            return;
        }
        if (inBattle) {
            g.setColor(0x224422);
            g.fillRect(0, 0, w, h);
            Vector all = fighters();
            for (int k = 0; k < all.size(); k++) {
                Fighter f = (Fighter) all.elementAt(k);
                f.paint(g);
                if (f.bodySprite != null) {
                    g.setColor(f.isDead() ? 0x888888 : 0xffffff);
                    drawText(g, f.name + (f.id >= 0 ? " " + f.stats[2] + "/" + f.stats[3] : ""),
                            f.bodySprite.x + f.bodySprite.frameStride / 2, f.bodySprite.y - 2,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        } else {
            map.paint(g, false);
            for (int k = 0; k < npcs.size(); k++) {
                Sprite npc = (Sprite) npcs.elementAt(k);
                npc.setOffset(map.viewX, map.viewY);
                npc.paint(g);
            }
            leader().paint(g);
            map.paint(g, true);
        }
        for (int k = 0; k < menus.size(); k++) {
            ((Menu) menus.elementAt(k)).draw(g);
        }
        if (!menus.isEmpty()) {
            Menu top = (Menu) menus.lastElement();
            String[] labels = skillLabels;
            // The equip menu shows the highlighted piece's details instead of the skill labels.
            if (top.itemKey.startsWith("换装:")) {
                labels = Fighter.buildStatLabels(Resources.getItemDetail(top.getCurrentItem()));
            }
            // Labels stop at the first null.
            for (int k = 0; labels != null && k < labels.length && labels[k] != null; k++) {
                g.setColor(0xffff88);
                drawText(g, labels[k], w - 4, 200 + k * 16, Graphics.TOP | Graphics.RIGHT);
            }
        }
        int[] box = {0x553311, 0x886655, 0xaa9977};
        if (message != null) {
            // Recomputed on every paint; the next key press shows the rest.
            messageRest = drawWrappedText(g, message, 4, h - 100, w - 8, 96, box);
        }
        Fighter shown = inspectedChar;
        if (shown != null) {
            drawWrappedText(g, shown.name + "/r等级 " + shown.getStat(0) + "/r生命 " + shown.getStat(2) + "/" + shown.getStat(7)
                    + "/r魔法 " + shown.getStat(3) + "/" + shown.getStat(8) + "/r攻击 " + shown.getStat(9) + "  防御 " + shown.getStat(10)
                    + "/r知识 " + shown.getStat(11) + "  精神 " + shown.getStat(12) + "/r速度 " + shown.getStat(13), 20, 60, w - 40, 150, box);
        }
        String note = busy ? "发送中..." : error ? "购买失败" : gameOverFrames > 0 ? "游戏结束" : null;
        if (note != null) {
            drawWrappedText(g, note, w / 2 - 50, h / 2 - 20, 100, 40, box);
        }
        for (int k = 0; k < infos.size(); k++) {
            MainCanvas.drawOutlinedText(g, (String) infos.elementAt(k), w / 2, 4 + k * 16, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) {
            g.drawString(s, x, y, anchor);
        }
    }

    /**
     * Draws text in a box (colors: outer border, inner border, fill), wrapped at the box's width;
     * "/r" breaks a line. Returns the part that did not fit, null when all did.
     */
    public static String drawWrappedText(Graphics g, String text, int x, int y, int w, int h, int[] colors) {
        g.setColor(colors[0]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[1]);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(colors[2]);
        g.fillRect(x + 4, y + 4, w - 8, h - 8);
        g.setColor(0);
        Font font = g.getFont();
        int lineY = y + 6;
        int pos = 0;
        while (pos < text.length()) {
            // Stops when the next line's bottom would pass 4 px above the box's bottom edge, and
            // returns what remains.
            if (lineY + font.getHeight() > y + h - 4) {
                return text.substring(pos);
            }
            int lineEnd = text.indexOf("/r", pos);
            if (lineEnd == -1) {
                lineEnd = text.length();
            }
            int end = pos;
            // Grows the line while it fits within w-12, leaving a 6 px margin each side.
            while (end < lineEnd && font.substringWidth(text, pos, end + 1 - pos) <= w - 12) {
                end++;
            }
            // At least one character per line, so a glyph wider than the box still moves on.
            if (end == pos && end < lineEnd) {
                end++;
            }
            g.drawString(text.substring(pos, end), x + 6, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += font.getHeight();
            // Skips the 2-character "/r" only when the line ended at it. For example, "ab/rcd"
            // draws "ab" and then "cd".
            pos = end == lineEnd && lineEnd < text.length() ? lineEnd + 2 : end;
        }
        return null;
    }

    /*--------------------------------- helpers ---------------------------------*/

    /** A random number from min to max inclusive; min when max <= min. */
    static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        // Masks off the sign bit before the modulo. For example, (20, 40) gives one of 21 values.
        return min + (rnd.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    static boolean containsItem(String item, String[] list) {
        // A null list holds nothing.
        for (int k = 0; list != null && k < list.length; k++) {
            if (list[k].equals(item)) {
                return true;
            }
        }
        return false;
    }

    /** Sends text by SMS to number: 0 when it went, else 1. */
    static byte sendCode(GameScreen screen, String number, String text) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            sms.setPayloadText(text);
            connection.send(sms);
            return 0;
        } catch (Exception e) {
            return 1;
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    static void setBusy(GameScreen screen, boolean busy) {
        screen.busy = busy;
    }

    static void setDefeated(GameScreen screen, boolean defeated) {
        screen.defeated = defeated;
    }

    static void setEncounterSteps(GameScreen screen, int steps) {
        screen.encounterSteps = steps;
    }

    static void showError(GameScreen screen, boolean error) {
        screen.error = error;
    }

    /** In battle the hero whose turn it is, else the party leader. */
    static Fighter getCurrentFighter(GameScreen screen) {
        return screen.inBattle ? screen.currentFighter : screen.leader();
    }

    static boolean isInBattle(GameScreen screen) {
        return screen.inBattle;
    }

    static Vector getPartnerList(GameScreen screen) {
        return screen.partnerList;
    }

    static Vector getParty(GameScreen screen) {
        return screen.party;
    }

    static String[][] getItemTable(GameScreen screen) {
        return screen.itemTable;
    }
}
