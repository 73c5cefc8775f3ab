import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of an Animation, a frame per nextFrame call. An action that has played through
 * starts again from its first frame and counts as finished until the next reset.
 */
public class Sprite {

    Animation animation;
    private int action;
    private int frame;
    private boolean finished;

    /**
     * A different action starts from its first frame; the same action plays on.
     */
    public void setAction(int action) {
        if (this.action != action) {
            this.action = action;
            reset();
        }
    }

    public void reset() {
        frame = 0;
        finished = false;
    }

    public void nextFrame() {
        frame++;
        if (frame >= animation.actions[action].length) {
            frame = 0;
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public int getFrame() {
        return frame;
    }

    /**
     * Draws the current frame with its anchor at (x, y). Mirroring flips the frame about its
     * anchor: horizontally with mirrorX, vertically with mirrorY.
     */
    public void draw(Graphics graphics, int x, int y, boolean mirrorX, boolean mirrorY) {
        int[] f = animation.actions[action][frame];
        // TRANS_MIRROR_ROT180 is a vertical flip; with TRANS_MIRROR it makes TRANS_ROT180.
        int transform = (mirrorX ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0)
                | (mirrorY ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : 0);
        int left = mirrorX ? x - f[2] + f[4] : x - f[4];
        int top = mirrorY ? y - f[3] + f[5] : y - f[5];
        graphics.drawRegion(animation.image, f[0], f[1], f[2], f[3], transform, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
