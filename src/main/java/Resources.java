import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's data: resource files, packed libraries, items and equipment, and the tables that
 * Fighter and StatusEffect read, which are set when this class is first used.
 * <p>
 * A packed library (/map.lib, /msg.lib) is big-endian: a short entry count, then for each entry
 * its name (DataOutput.writeUTF), an int length and that many bytes. A map.lib entry
 * "name.map" holds three 16-bit little-endian numbers (orientedStart, width, height) and then
 * one byte per tile, row by row (0 empty, else tile index + 1). A msg.lib entry "name" holds a
 * short line count and the map's script lines (writeUTF), as TileMap.loadMessages reads them.
 */
public class Resources {

    /** Weapon rows by group: the group's id, then its weapons. */
    static String[][] weaponGroups = {
        {"棍", "无武器", "哨棒", "齐眉棍"},
        {"刀", "无武器", "朴刀", "戒刀"}};
    static String[] armorNames = {"防具", "无防具", "布衣", "皮甲"};
    static String[] accessoryNames = {"饰品", "无饰品", "护身符", "疾风靴"};

    /** Descriptions: the name, then its tags as Fighter reads them. */
    private static final String[] items = {
        "金创药 L+100 ", "回神丹 M+40 ", "照妖镜 SK:调查 ", "避邪符 SK:遇敌减半 ",
        "解毒散 SK:解除 ", "大还丹 L+100% ", "大回神丹 M+100% ", "万灵丹 L+100% M+100% ",
        "哨棒 A+6 ", "齐眉棍 A+10 SPR+4 ", "朴刀 A+10 DAR+20 ", "戒刀 A+14 SK:火焰 E ",
        "布衣 D+4 ", "皮甲 D+8 ML+40 ", "护身符 SPR+6 KN+4 ", "疾风靴 SP+20 "};

    static {
        // ids >= 0 are heroes, enemies are negative; every table is indexed by |id|
        Fighter.names = new String[]{"武松", "施恩", "山贼", "恶狼", "BOSS:猛虎"};
        // level, exp, HP, MP, money, money dropped, exp given, max HP, max MP, attack, defence,
        // knowledge, spirit, speed (HP and MP -1: full)
        Fighter.baseStatTable = new short[][]{
            {1, 0, -1, -1, 100, 0, 0, 120, 30, 14, 8, 10, 10, 100},
            {1, 0, -1, -1, 0, 0, 0, 100, 50, 10, 6, 16, 14, 90},
            {1, 0, -1, -1, 0, 40, 400, 50, 20, 12, 4, 6, 4, 80},
            {2, 0, -1, -1, 0, 25, 450, 70, 30, 16, 6, 6, 4, 110},
            {3, 0, -1, -1, 0, 500, 900, 300, 80, 24, 10, 12, 8, 95}};
        // growth per level of stats 7..13 of each hero: one entry of a row is picked at random
        Fighter.growthTable = new byte[][][]{
            {{12, 16, 20}, {3, 5}, {2, 3}, {1, 2}, {1, 2}, {1, 2}, {2, 4}},
            {{8, 12}, {5, 8}, {1, 2}, {1, 2}, {2, 3}, {2, 3}, {2, 4}}};
        // {skill index, level}; enemies know theirs at once
        Fighter.learnTable = new byte[][][]{
            {{0, 1}, {3, 1}, {4, 1}, {1, 2}, {6, 2}, {2, 3}},
            {{4, 1}, {5, 1}, {7, 1}, {8, 2}},
            {{0, 0}},
            {{3, 0}},
            {{2, 0}, {4, 0}}};
        // Equipment each hero starts with, by hero id.
        Fighter.startEquipTable = new String[][]{{"哨棒", "布衣"}, {"朴刀"}};
        // Indexes into weaponGroups of the groups each hero may use: hero 0 both, hero 1 only 刀.
        Fighter.weaponGroupTable = new byte[][]{{0, 1}, {1}};
        // the skill's text (its name first), and its cost
        StatusEffect.nameTable = new String[][]{
            {"劈砍 L+-40 ", " M+-4 "},
            {"冰刃 L+-45 SK:冰冻 ", " M+-8 "},
            {"火焰 L+-35 A ", " M+-12 "},
            {"毒雾 L+-10 SK:中毒 E rate:70 ", " M+-6 "},
            {"回复 L+40% M ", " M+-8 "},
            {"复活 L+50% M ", " M+-15 "},
            {"怒吼 SK:加攻 S ", " M+-5 "},
            {"铁壁 SK:加防 M ", " M+-5 "},
            {"催眠 SK:睡眠 E rate:60 ", " M+-6 "}};
    }

    /** The whole resource, or null when it is missing; the leading "/" may be left out. */
    public static byte[] readResource(String name) {
        // Class.getResourceAsStream reads a name without a leading "/" relative to the class's
        // package, so one is added.
        InputStream in = Resources.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Stops at end of stream (-1) and also on a read of 0 bytes.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** The entry of a packed library, or null when the library lacks it. */
    public static InputStream openStream(String lib, String entry) {
        // The whole library is read and searched on every call.
        byte[] data = readResource(lib);
        if (data == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The count is a signed short; a count read as negative opens no entry.
            for (int count = in.readShort(); count > 0; count--) {
                String name = in.readUTF();
                int length = in.readInt();
                // The first entry with the name is taken.
                if (name.equals(entry)) {
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    return new ByteArrayInputStream(bytes);
                }
                in.skipBytes(length);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static DataInputStream openDataStream(String lib, String entry) {
        InputStream in = openStream(lib, entry);
        return in == null ? null : new DataInputStream(in);
    }

    /** The image, or null when it is missing. */
    public static Image loadImage(String name) {
        try {
            // createImage throws when the image is missing or cannot be decoded.
            return Image.createImage(name.startsWith("/") ? name : "/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    /** The description of the named item; any other text comes back as it is. */
    public static String getItemDetail(String item) {
        if (item == null) {
            return null;
        }
        for (int k = 0; k < items.length; k++) {
            // The trailing space keeps a name from matching a longer name that starts with it.
            if (items[k].startsWith(item + " ")) {
                return items[k];
            }
        }
        // Text with no description comes back unchanged, not null.
        return item;
    }
}
