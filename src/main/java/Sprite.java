/*
 * Draws one frame of a horizontal image strip at a world position, shifted by a camera offset and
 * clipped to a single frame cell. setImage fixes the strip geometry, and setDirection or
 * setSequence choose the frame. nextFrame steps through the frames, and paint culls, mirrors and
 * clips the drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    String name;
    String path;
    int x;
    int y;
    private int offsetX;
    private int offsetY;
    Image image;
    private int imageOffsetX;
    private int imageOffsetY;
    private int stripWidth;
    private int frameHeight;
    private int flipFlag;
    int sequenceIndex;
    private int frameCount;
    private int currentFrame;
    int frameStride;
    int cellHeight;
    private int[] sequence;
    int anchor = Graphics.TOP | Graphics.LEFT;

    public Sprite(String name) {
        this.name = name;
    }

    public final void setImage(Image image, int imageOffsetX, int imageOffsetY, int stripWidth, int frameHeight, int frameCount) {
        this.image = image;
        // A null image returns early and keeps the old geometry; paint then draws nothing.
        if (image == null) {
            return;
        }
        this.imageOffsetX = imageOffsetX;
        this.imageOffsetY = imageOffsetY;
        this.stripWidth = stripWidth;
        this.frameHeight = frameHeight;
        this.frameCount = frameCount;
        // frameCount must be above 0. For example, a 96-pixel strip of 4 frames gives a 24-pixel
        // stride.
        this.frameStride = this.stripWidth / this.frameCount;
        this.cellHeight = this.frameHeight;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        // Edges that only touch do not overlap: with x1 = 0, w1 = 10 and x2 = 10, the test 10 > 10
        // is false.
        return x1 + w1 > x2 && y1 + h1 > y2 && x1 < x2 + w2 && y1 < y2 + h2;
    }

    public void setDirection(int frame) {
        if (frame < 0) {
            // A negative frame mirrors the sprite.
            this.flipFlag = DirectGraphics.FLIP_HORIZONTAL;
        } else {
            this.flipFlag = 0;
        }

        this.currentFrame = Math.abs(frame);
    }

    /**
     * Without a sequence the frames cycle (with 3 frames, frame 2 goes to 0) and the result is
     * always true. With a sequence the index moves forward and holds on the last entry, returning
     * false once it is there.
     */
    public boolean nextFrame() {
        if (this.sequence == null) {
            this.currentFrame++;
            this.currentFrame %= this.frameCount;
            return true;
        } else {
            boolean advanced = false;
            if (this.sequenceIndex < this.sequence.length - 1) {
                ++this.sequenceIndex;
                advanced = true;
            }

            this.currentFrame = this.sequence[this.sequenceIndex];
            return advanced;
        }
    }

    public void setSequence(int[] sequence) {
        this.sequence = sequence;
        if (this.sequence != null) {
            // The index starts at the last entry, so nextFrame does not advance until
            // sequenceIndex is reset through the package-visible field.
            this.sequenceIndex = this.sequence.length - 1;
            this.currentFrame = this.sequence[this.sequenceIndex];
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void paint(Graphics g) {
        if (this.currentFrame < 0) {
            return;
        }
        int screenX = this.x - this.offsetX;
        int screenY = this.y - this.offsetY;
        // Culling compares the world position with a screen-sized rectangle at the offset, not the
        // shifted screen position.
        if (this.image == null || !intersects(this.x, this.y, this.frameStride, this.cellHeight, this.offsetX, this.offsetY, MainCanvas.screenWidth, MainCanvas.screenHeight)) {
            return;
        }
        int frame = this.currentFrame;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        if (this.flipFlag == DirectGraphics.FLIP_HORIZONTAL) {
            // A mirrored draw flips the whole strip, so frame i sits in slot frameCount - i - 1.
            // With 4 frames, frame 1 is drawn from slot 2.
            frame = this.frameCount - this.currentFrame - 1;
        }
        // Shifting the strip left by frame * frameStride lines the chosen frame up with the clip
        // window at screenX.
        int drawX = screenX - this.imageOffsetX - frame * this.frameStride;
        int drawY = screenY - this.imageOffsetY;
        g.setClip(screenX, screenY, this.frameStride, this.cellHeight);
        directGraphics.drawImage(this.image, drawX, drawY, this.anchor, this.flipFlag);

        // Afterwards the clip is reset to the full screen, not to the caller's previous clip.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
}
