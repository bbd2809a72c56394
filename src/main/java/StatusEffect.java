/*
 * Runs one delayed skill. The constructor hangs an animated banner on each target. update, called
 * once per tick, plays a sound on its first call, and after the delay it charges the cost to the
 * owner, applies the skill to each target and removes the banners. Static helpers load the icon
 * images, look skills up in nameTable by name prefix to get the full name and cost text, and test
 * names for space-delimited letter tags. loadIcons must run before any effect or icon is created.
 */
import javax.microedition.lcdui.Image;

public class StatusEffect {
    private int ticks = 0;
    private static int iconFrames = 3;
    private int maxTicks = 8;
    Fighter owner;
    private Fighter[] targets;
    boolean active = true;
    private String name;

    static Image[] icons;
    public static String[][] nameTable;
    public boolean fromWeapon;

    public StatusEffect(Fighter owner, Fighter[] targets, String skillName) {
        // The stored name is the full table entry when one starts with skillName; the banner
        // choice below still tests the raw skillName.
        name = resolveName(skillName);
        this.owner = owner;
        this.targets = targets;
        Image bannerImg = null;
        // The banner is chosen by which characters the skill name contains, checked in this order:
        // icon 0, 1, 2, or 3 as the fallback; icon 4 is reached only through createIcon.
        if (skillName.indexOf("冰") != -1)
            bannerImg = icons[0];
        else if (skillName.indexOf("火") != -1)
            bannerImg = icons[1];
        else if (skillName.indexOf("复活") != -1 || skillName.indexOf("回") != -1 ||
                skillName.indexOf("解除") != -1 || skillName.indexOf("加") != -1)
            bannerImg = icons[2];
        else
            bannerImg = icons[3];
        for (int i = 0; targets != null && i < targets.length; i++) {
            Sprite banner = new Sprite(null);
            banner.setImage(bannerImg, 0, 0, bannerImg.getWidth(), bannerImg.getHeight(), iconFrames);
            // Nine sequence steps over three image frames; the effect also fires on its ninth
            // active update.
            banner.setSequence(new int[]{-1, -1, 0, 1, 2, -1, -1, -1, -1});
            banner.sequenceIndex = 0;
            targets[i].effectBanner = banner;
        }
    }

    public static void loadIcons() {
        String names[] = {"/bing.png", "/huo.png", "/huifu.png", "/zhuangtai.png", "/gongji.png"};
        icons = new Image[names.length];
        for (int i = 0; i < icons.length; i++) {
            try {
                icons[i] = Image.createImage(names[i]);
            } catch (Exception ex) {
            }
        }
    }

    public static Sprite createIcon(int index) {
        // Returns null for an index outside the loaded array.
        if (index < 0 || index >= icons.length)
            return null;
        Sprite icon = new Sprite(null);
        icon.setImage(icons[index], 0, 0, icons[index].getWidth(), icons[index].getHeight(), iconFrames);
        return icon;
    }

    /**
     * The cost text of the skill, null for text that names no skill.
     */
    public static String getCost(String name) {
        int i = findEntry(name);
        if (i == -1)
            return null;
        return nameTable[i][1];
    }

    /**
     * Matches by prefix, so the first entry beginning with name wins.
     */
    public static int findEntry(String name) {
        if (name == null)
            return -1;
        if (nameTable == null)
            return -1;
        for (int i = 0; i < nameTable.length; i++) {
            // Example: with rows "AB" then "ABC", both findEntry("AB") and findEntry("A") return
            // 0, so row order decides ambiguous prefixes.
            if (nameTable[i][0].startsWith(name))
                return i;
        }
        return -1;
    }

    public static String resolveName(String name) {
        int i = findEntry(name);
        return i < 0 ? name : nameTable[i][0];
    }

    /**
     * The tag must be one letter with a space on each side, so a tag at the very start or end of
     * the name is not found.
     */
    public static boolean hasTagS(String name) {
        if (name == null)
            return false;
        else if (name.indexOf(" S ") != -1)
            return true;
        return false;
    }

    public static boolean hasTagA(String name) {
        if (name == null)
            return false;
        else if (name.indexOf(" A ") != -1)
            return true;
        return false;
    }

    public static boolean hasTagE(String name) {
        if (name == null)
            return false;
        else if (name.indexOf(" E ") != -1)
            return true;
        return false;
    }

    public static boolean hasTagM(String name) {
        if (name == null)
            return false;
        else if (name.indexOf(" M ") != -1)
            return true;
        return false;
    }

    private boolean firstFrame = true;

    public void update() {
        // The sound and the hit-flag reset happen once, on the first call, even if the effect is
        // already inactive, and only when there is an owner and the effect is not from a weapon.
        if (firstFrame) {
            firstFrame = false;
            if (owner != null && !fromWeapon) {
                ShuiHuNetMIDlet.playMusic(0, 1, false);
                owner.clearHitFlag();
            }
        }
        if (!active)
            return;
        ticks++;
        // ticks passes maxTicks on the ninth active call, so the skill lands exactly once; active
        // then becomes false and stops later calls at the check above.
        if (ticks > maxTicks && active) {
            if (!fromWeapon)
                owner.applyItem(StatusEffect.getCost(name));
            for (int i = 0; targets != null && i < targets.length; i++) {
                Fighter.useSkill(owner, targets[i], name);
            }
            active = false;
            for (int i = 0; targets != null && i < targets.length; i++) {
                targets[i].effectBanner = null;
            }
        }
    }

}
