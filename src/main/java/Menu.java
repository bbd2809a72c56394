import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of entries taken from one row of a table. rows[k][0] is a row's id and the rest its
 * entries; the row with id "id.i" is the submenu of entry i of row "id". Input and the current
 * item go to the innermost open menu.
 */
public class Menu {

    /**
     * Key of this menu; a submenu's key is this key plus "." and the entry index, and tests match
     * on it (e.g. "命令").
     */
    final String itemKey;
    int closeKey;
    boolean closed;
    /** The open submenu, null when none. */
    Menu submenu;
    /** The entry that carries the mark, -1 for none. */
    int markedEntry = -1;

    private String[][] rows;
    private String[] row;
    private int x, y;
    private boolean centred;
    /**
     * colors[0] is for the selected entry and colors[1] for the others; a submenu takes over only
     * colors[0].
     */
    private final int[] colors = {0xffff00, 0xffffff};
    private boolean wrap;
    private int pageSize = 6;
    private int index;

    public Menu(String key) {
        itemKey = key;
    }

    public void setItems(String[][] rows, int x, int y, boolean centred) {
        this.rows = rows;
        this.row = rows[0];
        this.x = x;
        this.y = y;
        this.centred = centred;
        index = 0;
    }

    public void setColor(int which, int color) {
        colors[which] = color;
    }

    public void setWrap(boolean wrap, int pageSize) {
        this.wrap = wrap;
        this.pageSize = pageSize;
    }

    public void handleInput(int keyCode, int action, boolean cancel) {
        if (submenu != null) {
            // Cancel closes only the innermost open menu: a submenu with nothing open under it is
            // dropped here instead of being passed the key.
            if (cancel && submenu.submenu == null) {
                submenu = null;
                return;
            }
            submenu.handleInput(keyCode, action, cancel);
            if (submenu.closed) {
                submenu = null;
            }
            return;
        }
        // row[0] is the row's id, so a row of n strings has n - 1 entries.
        int count = row.length - 1;
        if (cancel) {
            closed = true;
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            index += action == Canvas.UP ? -1 : 1;
            if (wrap && count > 0) {
                // Wraps both ways: with 5 entries, -1 becomes 4 and 5 becomes 0. Without wrap the
                // clamp below holds the ends.
                index = (index + count) % count;
            }
        } else if (action == Canvas.LEFT) {
            // Page jumps never wrap; the clamp below stops them at the first or last entry.
            index -= pageSize;
        } else if (action == Canvas.RIGHT) {
            index += pageSize;
        } else if (action == Canvas.FIRE) {
            // A submenu's row id is this row's id, ".", then the index: entry 2 of row "main"
            // opens row "main.2". FIRE on an entry with no such row does nothing.
            String id = row[0] + "." + index;
            for (int k = 0; k < rows.length; k++) {
                if (id.equals(rows[k][0])) {
                    submenu = new Menu(itemKey + "." + index);
                    submenu.setColor(0, colors[0]);
                    // The submenu sits 24 pixels right of this menu and one 18-pixel step lower
                    // per entry above the chosen one.
                    submenu.setItems(rows, x + 24, y + 12 + index * 18, centred);
                    // setItems took rows[0]; the row is swapped afterwards so the submenu shows
                    // its own entries and keeps the whole table for its own submenus.
                    submenu.row = rows[k];
                    break;
                }
            }
        }
        // Keeps index in 0..count-1. With no entries (count 0) it ends at -1, and getCurrentItem
        // then returns null.
        if (index < 0) {
            index = 0;
        } else if (index >= count) {
            index = count - 1;
        }
    }

    /** The text of the selected entry of the innermost open menu. */
    public String getCurrentItem() {
        if (submenu != null) {
            return submenu.getCurrentItem();
        }
        // index + 1 skips the row's id.
        return row.length > 1 ? row[index + 1] : null;
    }

    /** The selected entry's index in this menu's own row. */
    public int getSelectedIndex() {
        return index;
    }

    public void draw(Graphics g) {
        Font font = g.getFont();
        int lineHeight = font.getHeight() + 2;
        // First entry of the page holding index: index 8 with pageSize 6 gives 6.
        int first = index / pageSize * pageSize;
        // The last page may be short: 8 entries from first 6 shows 2.
        int shown = Math.min(pageSize, row.length - 1 - first);
        int width = 0;
        for (int k = 1; k < row.length; k++) {
            width = Math.max(width, font.stringWidth(row[k]));
        }
        // 24 pixels of margin; the text starts 14 in, leaving room for the mark at left + 4.
        width += 24;
        int left = centred ? x - width / 2 : x;
        g.setColor(0x000044);
        g.fillRect(left, y, width, shown * lineHeight + 6);
        g.setColor(0xaaaaff);
        g.drawRect(left, y, width, shown * lineHeight + 6);
        for (int k = 0; k < shown; k++) {
            int entry = first + k;
            int top = y + 4 + k * lineHeight;
            g.setColor(entry == index ? colors[0] : colors[1]);
            if (entry == index) {
                g.drawRect(left + 2, top - 1, width - 4, lineHeight);
            }
            GameScreen.drawText(g, row[entry + 1], left + 14, top, Graphics.TOP | Graphics.LEFT);
            if (entry == markedEntry) {
                g.fillArc(left + 4, top + lineHeight / 2 - 4, 7, 7, 0, 360);
            }
        }
        // Drawn last so the submenu lies over this menu.
        if (submenu != null) {
            submenu.draw(g);
        }
    }
}
