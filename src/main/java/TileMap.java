/*
 * Loads a map of 16-pixel tiles from a library resource, runs the map's script lines on a
 * GameScreen, and draws the map in two passes. The low pass keeps a screen-sized back buffer whose
 * origin wraps in both axes. A scroll therefore repaints only the newly exposed strips, and the
 * buffer is copied to the screen in four pieces. The high pass draws only top-layer tiles,
 * straight to the screen. scroll moves the view when a tracked point nears an edge, and
 * setTileImages must run before paint draws any tiles.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map of 16x16 tiles, drawn through a wrap-around back buffer.
 */
public class TileMap {

    String mapName;
    int orientedStart;

    private int mapHeight;
    private int mapWidth;

    byte tileMap[][];
    Image[] tileImages;

    /**
     * Pixel position of the view's top-left corner on the map, kept by setPosition between 0 and
     * maxX or maxY.
     */
    int viewX = 0, viewY = 0;
    private int tileCountX = 12, tileCountY = 13;
    private int maxX, maxY;
    private int marginX, marginY;

    boolean loaded = false;

    static String bgName;

    private int spareCounter = 0;

    int scrollX, scrollY;
    boolean dirty = true;

    final int anchor;

    public TileMap() {
        anchor = Graphics.TOP | Graphics.LEFT;
    }

    /**
     * Clamps to 0 first and to the maximum second, so a negative maximum wins. Example: a
     * 160-pixel map on a 176-pixel screen gives maxX -16, halved to -8, and viewX becomes -8,
     * centring the map with 8 pixels on each side.
     */
    public void setPosition(int newX, int newY) {
        viewX = newX;
        viewY = newY;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewX > maxX) {
            viewX = maxX;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewY > maxY) {
            viewY = maxY;
        }

    }

    public synchronized void loadMap(GameScreen gameScreen, String mapname) {

        mapName = mapname;
        System.gc();
        // Scripts run only when the map data loaded; loaded is set either way.
        if (loadMapData(mapname)) {
            System.gc();
            /* load messages */
            loadMessages(gameScreen, "msg.lib", mapname);
        }
        System.gc();
        loaded = true;
    }

    private boolean loadMapData(String name) {
        // When no entry has this name, the name without its last character is tried; a stream that
        // is still null ends in the catch below and returns false.
        InputStream in = Resources.openStream("/map.lib", name + ".map");
        if (in == null) {
            in = Resources.openStream("/map.lib", name.substring(0, name.length() - 1) + ".map");
        }
        try {
            // The header holds three little-endian 16-bit values: orientedStart, then width and
            // height in tiles, followed by one byte per tile, row by row.
            orientedStart = in.read() | (in.read() << 8);
            mapWidth = in.read() | (in.read() << 8);
            mapHeight = in.read() | (in.read() << 8);
            maxX = mapWidth * 16 - MainCanvas.screenWidth;
            maxY = mapHeight * 16 - MainCanvas.screenHeight;
            if (maxX < 0) {
                maxX /= 2;
            }
            if (maxY < 0) {
                maxY /= 2;
            }
            tileMap = null;
            tileMap = new byte[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; y++) {
                in.read(tileMap[y]);
            }
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                in.close();
                in = null;
            } catch (Exception e) {
            }
        }
        return true;
    }

    private boolean loadMessages(GameScreen gameScreen, String libName, String mapName) {
        DataInputStream dis = Resources.openDataStream(libName, mapName);
        try {
            // A 16-bit count followed by modified-UTF-8 strings, each passed to runScript; a
            // string of two characters or fewer ends the loop early, and a read failure is printed
            // but still returns true.
            int len = dis.readShort();
            while (len > 0) {
                String line = dis.readUTF();
                if (line == null || line.length() <= 2) {
                    break;
                }
                gameScreen.runScript(line);
                line = null;
                len--;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    public synchronized void scroll(int x, int y, int dx, int dy) {
        // x and y are the tracked point in map pixels. The view moves by dx or dy when the point
        // is within a third of the screen of an edge, and a step that would leave the range is
        // skipped whole, not shortened. Example: on a 176-pixel screen the margin is 58; with
        // viewX 100, x 150 is left of 158, so the view moves left.
        if (viewX - dx >= 0 && x < marginX + viewX) {
            this.setPosition(viewX - dx, viewY);
            scrollX += -dx;
            dirty = true;
        } else if (viewX + dx <= maxX && x > MainCanvas.screenWidth - marginX + viewX) {
            this.setPosition(viewX + dx, viewY);
            scrollX += dx;
            dirty = true;
        }
        if (viewY - dy >= 0 && y < marginY + viewY) {
            this.setPosition(viewX, viewY - dy);
            scrollY += -dy;
            dirty = true;
        } else if (viewY + dy <= maxY && y > MainCanvas.screenHeight - marginY + viewY) {
            this.setPosition(viewX, viewY + dy);
            scrollY += dy;
            dirty = true;
        }
    }

    public void setTileImages(Image[] tileImgs) {
        this.tileImages = tileImgs;
        if (tileImgs == null) {
            return;
        }
        //According to screen size
        tileCountX = ((MainCanvas.screenWidth + 16 - 1) / 16) + 1;
        tileCountY = ((MainCanvas.screenHeight + 16 - 1) / 16) + 1;

        marginX = MainCanvas.screenWidth / 3;
        marginY = MainCanvas.screenHeight / 3;
    }

    public int getTile(int tx, int ty) {
        // Returns the byte as 0..255, or -1 outside the map; a map must be loaded, since
        // tileMap[0] is read.
        if (tx < 0 || ty < 0 || tx >= tileMap[0].length || ty >= tileMap.length) {
            return -1;
        }
        return 0xff & tileMap[ty][tx];
    }

    /**
     * Holds the low layer; screen pixel (sx, sy) sits at buffer ((sx + bufferOffsetX) mod w, (sy +
     * bufferOffsetY) mod h). Clearing bufferValid forces a full repaint.
     */
    public Image buffer;
    public boolean bufferValid;
    private short bufferOffsetX, bufferOffsetY;
    private int lastViewX, lastViewY;

    public synchronized void paint(Graphics g, boolean highLayer) {
        short w = (short) MainCanvas.screenWidth, h = (short) MainCanvas.screenHeight;
        if (highLayer) {
            paintTiles(g, 0, 0, new short[]{0, 0, w, h}, true);
            return;
        }
        if (buffer == null) {
            buffer = Image.createImage(w, h);
            bufferValid = false;
        }
        if (bufferValid == false) {
            {
                // A full repaint resets the wrap origin and fills with black, so cells with no
                // tile show black.
                bufferOffsetY = 0;
                bufferOffsetX = 0;
                lastViewX = viewX;
                lastViewY = viewY;
                Graphics bg = buffer.getGraphics();
                bg.setColor(0x000000);
                bg.fillRect(0, 0, w, h);
                paintTiles(bg, 0, 0, new short[]{0, 0, w, h}, false);
                bg = null;
                bufferValid = true;
            }
        } else if (lastViewX != viewX || lastViewY != viewY) {
            // Only the newly exposed strips of width |dx| and height |dy| are repainted, each
            // split where it crosses the buffer's wrap edges, along either axis.
            int dx = (viewX - lastViewX);
            int dy = (viewY - lastViewY);
            lastViewX = viewX;
            lastViewY = viewY;
                bufferOffsetX += dx;
                bufferOffsetY += dy;
                // One wrap by w or h brings the offset back into range for moves no larger than
                // the screen.
                if (bufferOffsetX < 0)
                    bufferOffsetX += w;
                else if (bufferOffsetX > w)
                    bufferOffsetX -= w; // scrolling right

                if (bufferOffsetY < 0)
                    bufferOffsetY += h;
                else if (bufferOffsetY > h)
                    bufferOffsetY -= h; // scrolling down

                Graphics bg = buffer.getGraphics();
                // Each strip is painted at the offset and again shifted back by w or h on each
                // axis; clipping and the image bounds discard the copy that falls outside the
                // buffer.
                if (dx < 0)
                    {
                        paintTiles(bg, bufferOffsetX, bufferOffsetY, new short[]{0, 0, (short)(-dx), (short)(h-bufferOffsetY)}, false);
                        paintTiles(bg, bufferOffsetX, -(h-bufferOffsetY), new short[]{0, (short)(h-bufferOffsetY), (short)(-dx), h}, false);
                        paintTiles(bg, -w + bufferOffsetX, bufferOffsetY, new short[]{0, 0, (short)(-dx), (short)(h-bufferOffsetY)}, false);
                        paintTiles(bg, -w + bufferOffsetX, -(h-bufferOffsetY), new short[]{0, (short)(h-bufferOffsetY), (short)(-dx), h}, false);
                    }
                else if (dx > 0)
                    {
                        // Example: with w 176, an offset of 0 and a move right by 10, the offset
                        // becomes 10. Exposed screen columns 166..176 map to buffer columns
                        // 176..186, which wrap to 0..10, so the calls at -w + bufferOffsetX draw
                        // them.
                        paintTiles(bg, -w + bufferOffsetX, bufferOffsetY, new short[]{(short)(w-dx), 0, w, (short)(h-bufferOffsetY)}, false);
                        paintTiles(bg, -w + bufferOffsetX, -(h-bufferOffsetY), new short[]{(short)(w-dx), (short)(h-bufferOffsetY), w, h}, false);
                        paintTiles(bg, bufferOffsetX, bufferOffsetY, new short[]{(short)(w-dx), 0, w, (short)(h-bufferOffsetY)}, false);
                        paintTiles(bg, bufferOffsetX, -(h-bufferOffsetY), new short[]{(short)(w-dx), (short)(h-bufferOffsetY), w, h}, false);
                    }

                // Vertical strips mirror the horizontal ones: rows 0..-dy or h-dy..h, split at
                // column w - bufferOffsetX.
                if (dy < 0)
                    {
                        paintTiles(bg, bufferOffsetX, bufferOffsetY, new short[]{0, 0, (short)(w-bufferOffsetX), (short)(-dy)}, false);
                        paintTiles(bg, -(w-bufferOffsetX), bufferOffsetY, new short[]{(short)(w-bufferOffsetX), 0, w, (short)(-dy)}, false);
                        paintTiles(bg, bufferOffsetX, -(h-bufferOffsetY), new short[]{0, 0, (short)(w-bufferOffsetX), (short)(-dy)}, false);
                        paintTiles(bg, -(w-bufferOffsetX), -(h-bufferOffsetY), new short[]{(short)(w-bufferOffsetX), 0, w, (short)(-dy)}, false);
                    }
                else if (dy > 0)
                    {
                        paintTiles(bg, bufferOffsetX, -(h-bufferOffsetY), new short[]{0, (short)(h-dy), (short)(w-bufferOffsetX), h}, false);
                        paintTiles(bg, -(w-bufferOffsetX), -(h-bufferOffsetY), new short[]{(short)(w-bufferOffsetX), (short)(h-dy), w, h}, false);
                        paintTiles(bg, bufferOffsetX, bufferOffsetY, new short[]{0, (short)(h-dy), (short)(w-bufferOffsetX), h}, false);
                        paintTiles(bg, -(w-bufferOffsetX), bufferOffsetY, new short[]{(short)(w-bufferOffsetX), (short)(h-dy), w, h}, false);
                    }

                bg = null;
            }

            // draw the four quadrants of the wrap-around buffer
            g.setClip(0, 0, w-bufferOffsetX, h-bufferOffsetY);
            // Runs on every low-layer paint, not only after a scroll: each clip picks one screen
            // quadrant, and the buffer is drawn shifted so its wrapped parts land in place.
            g.drawImage(buffer, -bufferOffsetX, -bufferOffsetY, Graphics.LEFT | Graphics.TOP);
            g.setClip(w-bufferOffsetX, 0, bufferOffsetX, h-bufferOffsetY);
            g.drawImage(buffer, w-bufferOffsetX, -bufferOffsetY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, h-bufferOffsetY, w-bufferOffsetX, bufferOffsetY);
            g.drawImage(buffer, -bufferOffsetX, h-bufferOffsetY, Graphics.LEFT | Graphics.TOP);
            g.setClip(w-bufferOffsetX, h-bufferOffsetY, bufferOffsetX, bufferOffsetY);
            g.drawImage(buffer, w-bufferOffsetX, h-bufferOffsetY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, w, h);
            dirty = false;
    }

    /**
     * clipr holds screen pixels {x0, y0, x1, y1} with exclusive ends, translated by offsetx and
     * offsety into g; top selects either only the top-layer tiles or all others.
     */
    private void paintTiles(Graphics g, int offsetx, int offsety, short[] clipr, boolean top) {
        Image[] ti = tileImages;
        if (tileMap == null || ti == null) {
            return;
        }
        int opt = 0;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int length = ti.length;
        int startX = clipr[0] / 16;
        int startY = clipr[1] / 16;
        // The end index is rounded up and the loops are inclusive, so tiles shifted partly in by
        // the sub-tile offsets ox and oy are included.
        int endX = (clipr[2] + 16 - 1) / 16;
        int endY = (clipr[3] + 16 - 1) / 16;
        int vx = viewX / 16;
        int vy = viewY / 16;
        int ox = viewX % 16;
        int oy = viewY % 16;
        g.setClip(clipr[0]+offsetx, clipr[1]+offsety, clipr[2] - clipr[0], clipr[3] - clipr[1]);
        for (int ty = startY; ty <= endY; ty++) {
            for (int tx = startX; tx <= endX; tx++) {
                int mx = tx + vx;
                int my = ty + vy;
                if (mx < 0 || mx >= tileMap[0].length || my < 0 || my >= tileMap.length) {
                    continue;
                }
                // Stored bytes are tile numbers plus one, with 0 meaning an empty cell.
                int tile = (0xff & tileMap[my][mx]) - 1;
                if (tileMap[my][mx] == 0) {
                    continue;
                }
                // Tiles from orientedStart on encode a base tile and a transform: oriented/5 picks
                // the image, oriented%5 the flip or rotation, e.g. oriented 12 is image 2 rotated 90
                // degrees.
                if (tile >= orientedStart) {
                    int oriented = tile - orientedStart;
                    tile = oriented / 5;
                    switch (oriented % 5) {
                        case 0:
                            opt = DirectGraphics.FLIP_HORIZONTAL;
                            break;
                        case 1:
                            opt = DirectGraphics.FLIP_VERTICAL;
                            break;
                        case 2:
                            opt = DirectGraphics.ROTATE_90;
                            break;
                        case 3:
                            opt = DirectGraphics.ROTATE_180;
                            break;
                        case 4:
                            opt = DirectGraphics.ROTATE_270;
                            break;
                        default:
                            break;
                    }
                } else {
                    opt = 0;
                }
                // Membership is tested on the image index after decoding, so every oriented form
                // of these four images also goes to the top pass.
                boolean topLayer = tile == 16 || tile == 17 || tile == 44 || tile == 45;
                if (top && !topLayer) {
                    continue;
                }
                if (!top && topLayer) {
                    continue;
                }
                if (tile < 0 || tile >= length || ti[tile] == null) {
                    continue;
                }
                dg.drawImage(ti[tile], offsetx + tx * 16 - ox, offsety + ty * 16 - oy, Graphics.LEFT | Graphics.TOP, opt);
            }
        }
    }
}
