/*
 * Base for drawable map objects: holds position, an animation and its four-int play state, draws
 * the current or an overriding frame, and tests box overlap. setAnimState resets the play state
 * and marks the frame dirty, and updateAnim then skips one advance, so a new state's first frame
 * stays up for a full update. Later updates hand the state array to AnimationData.advance, which
 * reports when a non-looping state is done.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Entity
{
    public int x;
    public int y;
    public int targetY;
    public AnimationData animation;
    private int frameOverride;
    /**
     * Slot 0 is the frame id, slot 1 the state; slots 2 and 3 are zeroed on restart and advanced
     * by the animation.
     */
    private int[] animState;
    /**
     * Blocks both drawing and overlaps.
     */
    private boolean disabled;
    public boolean animDone;
    public Image[] images;
    public boolean ignoreCollision;
    public boolean loopAnim;
    private boolean dirtyFrame;
    
    public Entity() {
        this.frameOverride = -1;
        this.animState = new int[4];
        this.loopAnim = true;
    }

    /**
     * With restart true, the state restarts even if unchanged. dirtyFrame makes the next updateAnim skip
     * advancing, so the first frame shows for a full update.
     */
    public final void setAnimState(final int state, final boolean restart, final boolean loopAnim) {
        if (restart | state != this.animState[1]) {
            this.animState[1] = state;
            this.animState[3] = (this.animState[2] = 0);
            this.animState[0] = this.animation.getFrameId(this.animState[1], this.animState[2]);
            this.animDone = false;
            this.frameOverride = -1;
            this.loopAnim = loopAnim;
            this.dirtyFrame = true;
        }
    }

    public final void updateAnim() {
        if (this.dirtyFrame) {
            this.dirtyFrame = false;
            return;
        }
        this.animDone = this.animation.advance(this.animState, this.loopAnim);
    }

    public final void drawAt(final Graphics graphics, final int drawX, final int drawY, final boolean mirrorX, final boolean mirrorY) {
        if (!this.disabled) {
            this.drawFrame(graphics, drawX, drawY, (this.frameOverride != -1) ? this.frameOverride : this.animState[0], mirrorX, mirrorY);
        }
    }

    public final void drawFrame(final Graphics graphics, final int drawX, final int drawY, final int frameId, final boolean mirrorX, final boolean mirrorY) {
        if (!this.disabled) {
            this.animation.draw(graphics, this.images, drawX, drawY, frameId, mirrorX, mirrorY);
        }
    }

    public final int getState() {
        return this.animState[1];
    }

    public final int getFrame() {
        return this.animState[0];
    }

    /**
     * Strict edges: boxes that only share an edge do not overlap, so (0, 0, 10, 10) and (10, 0,
     * 20, 10) give false. A box with equal corners on both axes never overlaps.
     */
    public final boolean overlaps(final int left, final int top, final int right, final int bottom, final int otherLeft, final int otherTop, final int otherRight, final int otherBottom) {
        if (this.ignoreCollision | this.disabled) {
            return false;
        }
        if ((left == right && top == bottom) || (otherLeft == otherRight && otherTop == otherBottom)) {
            return false;
        }
        if (otherLeft < right && otherTop < bottom && otherRight > left && otherBottom > top) {
            return true;
        }
        return false;
    }

    /**
     * Takes position and size instead of corners, with inclusive edges, so touching boxes count
     * here, unlike overlaps.
     */
    public static boolean intersects(final int x, final int y, final int width, final int height, final int otherX, final int otherY, final int otherWidth, final int otherHeight) {
        if (otherY + otherHeight >= y && otherY <= y + height && otherX + otherWidth >= x && otherX <= x + width) {
            return true;
        }
        return false;
    }

    /**
     * Zeros the four state slots and clears dirtyFrame, leaving animDone and frameOverride as they
     * were.
     */
    public final void reset() {
        this.animState[0] = 0;
        this.animState[1] = 0;
        this.animState[2] = 0;
        this.animState[3] = 0;
        this.dirtyFrame = false;
    }
}
