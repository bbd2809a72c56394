/*
 * Shows the splash images, then the title menu and the help and about pages, and switches the
 * display to a GameScreen when a journey starts. run drives the splash countdown and then a
 * repaint loop. keyPressed changes the shared fields, and paint draws whichever text page, logo or
 * menu those fields select. Key codes are checked against per-device confirm and cancel tables, so
 * soft keys act as FIRE or cancel. Keys are ignored until the splash has ended and run's first
 * loop pass has started the music.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {

    /**
     * These are only defaults; the constructor replaces both with 240x320 parsed from a fixed
     * string.
     */
    public static int screenHeight = 208;
    public static int screenWidth = 176;
    Font font;
    private boolean showingText;
    private boolean exiting;
    private Menu menu;
    /**
     * Row 0 is the top menu, keyed "0". Row 1, keyed "0.3", is the on/off submenu of entry 3.
     * keyPressed dispatches by comparing these strings, so renaming an entry changes which branch
     * runs.
     */
    private final String[][] menuItems = {{"0", "新的旅程", "旧的回忆", "帮助说明", "音乐设置", "关于信息", "游戏退出"}, {"0.3", "开", "关"}};
    /**
     * currentText is the page shown, textRemainder is what drawWrappedText left over in the last
     * paint, and defaultText is where paging wraps back to.
     */
    private String currentText;
    private String textRemainder;
    private String helpText = "      帮助信息/r你将在游戏中体验武松的传奇故事，随着故事的进展，你将经历景阳冈打虎、斗杀西门庆等著名场面。同时游戏中的一些新的要素，让你的冒险旅程变得更为丰富多彩。整个游戏就是一出武松的活剧。/r游戏的战斗也要你充分发挥自己的战术思想。针对不同敌人制定不同的战术，利用不同的武器以及道具并且配合角色的不同特技，你才能在其中战无不胜。生动活泼的人物形象，性格各异的游戏角色，紧张刺激的战斗过程，让你重回那风风火火的时代。/r人物按键说明：/r导航键（对应数字键2，4，6，8）控制主角移动。/r5键面对宝箱时为调查，面对人物时为对话。/r菜单按键说明：/r上下方向键（及数字键2，8）控制光标上下移动，左右方向键控制菜单前后翻页。/r左软键（及数字键5）为确定，右软键为取消。/r使用法术时，按*键可以看到法术的介绍。/r当玩家的队伍被全灭后，游戏即失败。/r";
    private String aboutText = "       关   于/r代理商：/r示例发行公司/r客服邮箱：/rsupport@mail.example";
    private Thread thread;
    String defaultText = null;
    int backgroundColor = 0;
    int frameCounter = 0;
    private boolean firstRun = true;
    /**
     * 启动画面总帧数
     */
    private static int splashFrames = 12 * 2;
    /**
     * 启动画面剩余帧数
     */
    private static int splashRemaining = splashFrames;
    /**
     * 图片显示标志
     */
    private static boolean splashActive = true;
    private Image logoImage;

    public MainCanvas() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        // On first construction splashActive is true, so logo1 is shown on white. The menu is
        // built here only when a canvas is created after the splash has ended.
        if (splashActive) {
            if (logoImage == null) {
                try {
                    logoImage = Image.createImage("/logo1.png");
                    backgroundColor = 0xffffff;
                } catch (Exception e) {
                }
            }
        } else if (menu == null) {
            menu = new Menu("logo");
            menu.setColor(0, 0xcc44);
            menu.setWrap(true, 6);
            menu.setItems(this.menuItems, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 52, true);
            menu.closeKey = 0x171717;
        }

        // This runs after the menu setup, so such a menu is placed using whatever size the static
        // fields already hold.
        String displaySize = "240x320";
        int idx = displaySize.indexOf('x');
        screenWidth = Integer.parseInt(displaySize.substring(0, idx));
        screenHeight = Integer.parseInt(displaySize.substring(idx + 1));
    }

    public synchronized void keyPressed(int keyCode) {
        // The overridden getGameAction returns 0 for confirm and cancel keys, so confirmish adds
        // the soft-key table on top of FIRE.
        int action = getGameAction(keyCode);
        boolean confirmish = action == FIRE
                || this.isConfirmKey(keyCode);

        if (confirmish) {
            action = FIRE;
        }

        if (this.exiting) {
            return;
        }
        // firstRun stays true until run's first loop pass has started the music.
        if (splashActive || firstRun) {
            return;
        }
        // When there is no menu, after the splash or after the menu closes, a key only builds the
        // menu and is otherwise consumed.
        if (menu == null) {
            menu = new Menu("logo");
            menu.setColor(0, 0xcc44);
            menu.setWrap(true, 6);
            menu.setItems(menuItems, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 52, true);
            menu.closeKey = 0x171717;
            return;
        }
        if (!showingText && confirmish && menu != null) {
            String selected = menu.getCurrentItem();

            if (menuItems[0][1].equals(selected)
                    || menuItems[0][2].equals(selected)) {
                // Entry 1 passes true to GameScreen and entry 2 passes false.
                boolean startNewGame = selected.equals(menuItems[0][1]);

                // Setting exiting stops both paint and run's loop before the display switches to
                // the game screen.
                exiting = true;
                menu = null;
                logoImage = null;
                ShuiHuNetMIDlet.instance.display
                        .setCurrent(new GameScreen(startNewGame));
                return;
            } else if (selected.equals(menuItems[0][3])) {
                // textRemainder is cleared so that the paging step below, which runs on this same
                // key press, falls back to defaultText and opens on the first page.
                defaultText = helpText;
                currentText = helpText;
                textRemainder = null;
                showingText = true;
            } else if (selected.equals(menuItems[1][1])) {
                // The sound entries feed menu.closeKey back to the menu as a key code, the same
                // value assigned when the menu was built.
                ShuiHuNetMIDlet.enableSound();
                ShuiHuNetMIDlet.playMusic(2, 0, true);
                menu.handleInput(menu.closeKey, 0, true);
                return;
            } else if (selected.equals(menuItems[1][2])) {
                ShuiHuNetMIDlet.disableSound();
                menu.handleInput(menu.closeKey, 0, true);
                return;
            } else if (selected.equals(menuItems[0][5])) {
                defaultText = aboutText;
                currentText = aboutText;
                textRemainder = null;
                showingText = true;
            } else if (selected.equals(menuItems[0][6])) {
                exiting = true;
                ShuiHuNetMIDlet.playMusic(-2, 0, true);
                ShuiHuNetMIDlet.instance.destroyApp(true);
                return;
            }

        }
        // This is skipped while a text page is up, so confirm there turns the page instead of
        // moving the menu.
        if (menu != null && !showingText && keyCode != 0) {
            menu.handleInput(keyCode, action, this.isCancelKey(keyCode));
            // When entry 3 has opened its submenu, confirming marks the entry for the current sound
            // state: 0 when sound is on, 1 when off.
            if (confirmish && menu.getSelectedIndex() == 3 && menu.submenu != null) {
                if (ShuiHuNetMIDlet.soundOn) {
                    menu.submenu.markedEntry = 0;
                } else {
                    menu.submenu.markedEntry = 1;
                }
            }

            // Once the menu is dropped, logoImage is also null, so paint loads /z3.png and shows
            // it until the next key rebuilds the menu.
            if (menu.closed) {
                menu = null;
            }
        }
        if (showingText) {
            // Each key moves to the leftover from the last paint, and when nothing is left the
            // text restarts at defaultText. A cancel key clears the text, which ends text mode
            // just below.
            currentText = textRemainder;
            if (currentText == null || currentText.length() == 0) {
                currentText = defaultText;
            }
            if (isCancelKey(keyCode)) {
                currentText = null;
            }
        }
        if (currentText == null || currentText.length() == 0) {
            showingText = false;
        }
        repaint();
    }

    public synchronized void paint(Graphics g) {
        if (this.exiting) {
            return;
        }
        g.setFont(font);

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int margin;
        if (showingText) {
            if (currentText != null) {
                // For example, at 240x320 the margin is 46, which leaves a text box 232 wide and
                // 320 - 92 - 8 = 220 high. Heights 128 and 208 use 12, and all others 15.
                margin = 15;
                if (screenHeight > 220) {
                    margin = 46;
                } else if (screenHeight == 128) {
                    margin = 12;
                } else if (screenHeight == 208) {
                    margin = 12;
                }

                // The return value is the text that did not fit. It is kept for the next page and
                // decides whether the next-page label is drawn.
                textRemainder = GameScreen.drawWrappedText(g, currentText,
                        4, margin, screenWidth - 8, screenHeight
                        - margin * 2 - 8, new int[]{
                    0x553311, 0x886655, 0xaa9977});
            }

            g.setColor(0xeeeeaa);
            GameScreen.drawText(g, "返回", screenWidth - 3, screenHeight - 3,
                    Graphics.BOTTOM | Graphics.RIGHT);
            if (textRemainder != null) {
                GameScreen.drawText(g, "下一页", 3, screenHeight - 3,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            return;
        } else {
            if ((logoImage == null) && menu == null) {
                try {
                    logoImage = Image.createImage("/z3.png");
                    backgroundColor = 0;
                } catch (Exception e) {
                }
            }

            if ((logoImage != null) && (menu == null)) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, screenWidth / 2,
                        screenHeight / 2, Graphics.HCENTER
                        | Graphics.VCENTER);
                // The continue prompt appears only after the splash countdown has finished.
                if (splashRemaining <= 0) {
                    drawOutlinedText(g, "任意键继续", screenWidth / 2,
                            screenHeight - 8, 0, 0xffffff,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (backgroundColor != 0) {
                    g.setFont(font);
                    g.setColor(0x111111);
                }
            } else if (menu != null) {
                menu.draw(g);
                g.setColor(0xffffff);
                GameScreen.drawText(g, "确认", 1, screenHeight - 1,
                        Graphics.BOTTOM | Graphics.LEFT);

                if (menu.submenu != null) {
                    GameScreen.drawText(g, "取消", screenWidth - 1,
                            screenHeight - 1, Graphics.BOTTOM
                            | Graphics.RIGHT);
                }
            }
        }
        // The animation thread is started by the first paint, and only once.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Draws the string four times in fg, each copy shifted one pixel, then once in bg on top,
     * giving bg text with an fg outline. The logo prompt passes black and white, so it reads black
     * on a white edge.
     */
    public static void drawOutlinedText(Graphics g, String string, int x, int y, int bg, int fg, int anchor) {
        g.setColor(fg);
        GameScreen.drawText(g, string, x - 1, y, anchor);
        GameScreen.drawText(g, string, x + 1, y, anchor);
        GameScreen.drawText(g, string, x, y - 1, anchor);
        GameScreen.drawText(g, string, x, y + 1, anchor);
        g.setColor(bg);
        GameScreen.drawText(g, string, x, y, anchor);
    }

    public void run() {
        if (splashActive) {
            while (splashRemaining > 0) {
                try {
                    // Halfway through the splash, at 12 of 24 frames, the image switches to logo2
                    // on black.
                    if (splashRemaining == splashFrames / 2) {
                        try {
                            logoImage = Image.createImage("/logo2.png");
                            backgroundColor = 0;
                        } catch (Exception e) {
                        }
                    }

                    repaint();
                    // serviceRepaints makes each frame finish painting before the sleep, so the
                    // countdown paces the visible frames.
                    serviceRepaints();
                    Thread.sleep(80L);
                } catch (Exception e) {
                }
                splashRemaining--;
            }
            splashActive = false;
            logoImage = null;
        }
        // While a text page is shown this loop does not repaint; pages redraw only through
        // keyPressed's repaint.
        while (!this.exiting) {
            try {
                if (!showingText) {
                    repaint();
                    serviceRepaints();
                }

                // The first pass skips the sleep and starts the music, which is what lets
                // keyPressed begin handling keys.
                if (firstRun) {
                    firstRun = false;
                    ShuiHuNetMIDlet.playMusic(2, 0, true);
                } else {
                    Thread.sleep(80L);
                }
            } catch (Exception e) {
            }
        }
    }

    /*------------------------------------------------------------------------*/
    /* ---------------------------------按键遍历---------------------------- */
    /*------------------------------------------------------------------------*/
    // 各机型的确认键码
    public static final int[] confirmKeys = {
        -6, -20, 21, -21, -1, -16, -202, 105, 57345, 2008123456
    };
    // 各机型的取消键码
    public static final int[] cancelKeys = {
        -7, 22, -22, -4, -18, -203, 106, 57346, -2008123456
    };
    /**
     * The last entry of each table serves as the standard confirm or cancel code.
     */
    public static final int confirmKey = confirmKeys[confirmKeys.length - 1];
    public static final int cancelKey = cancelKeys[cancelKeys.length - 1];

    public boolean isConfirmKey(int key) {
        if (isSystemKey(key)) {
            return false;
        }
        if (indexOfKey(key, confirmKeys) != -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCancelKey(int key) {
        if (isSystemKey(key)) {
            return false;
        }
        if (indexOfKey(key, cancelKeys) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Digits, '#', '*', the four directions and FIRE (except -6 and -7) never count as confirm or
     * cancel, even when listed. This calls super.getGameAction because this class's getGameAction
     * calls isConfirmKey, which would recurse back here.
     */
    public boolean isSystemKey(int key) {
        int action = 0;
        try {
            action = super.getGameAction(key);
        } catch (Exception e) {
        }
        if ((key == '#')
                || (key == '*')
                || ((key >= KEY_NUM0) && (key <= KEY_NUM9))
                || (action == UP)
                || (action == DOWN)
                || (action == LEFT)
                || (action == RIGHT)
                || ((action == FIRE)
                && (key != -6) && (key != -7))) {
            return true;
        } else {
            return false;
        }
    }

    public int getGameAction(int keyCode) {
        // Soft keys map to action 0 so they are not read as FIRE or as directions. Codes that make
        // the platform throw also give 0.
        if (keyCode == 0 || isConfirmKey(keyCode) || isCancelKey(keyCode)) {
            return 0;
        }

        try {
            return super.getGameAction(keyCode);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Linear search that returns the position of key, or -1 when keys is null or does not contain
     * it.
     */
    public static int indexOfKey(int key, int[] keys) {
        if (keys == null) {
            return -1;
        }
        for (int k = 0; k < keys.length; k++) {
            if (keys[k] == key) {
                return k;
            }
        }

        return -1;
    }
}
