import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The frames of one image, grouped into actions. A .anim file is plain text with one line per
 * action, from action 0 on. Each line is a run of frames of six numbers: the x, y, width and
 * height of the frame's region in the image, then its anchor (the foot point) inside that region.
 */
public class Animation {

    Image image;
    /**
     * [action][frame] = {x, y, width, height, anchorX, anchorY}.
     */
    int[][][] actions = new int[0][][];

    public void load(String path, Image image) {
        this.image = image;
        Vector lines = new Vector();
        Vector frames = new Vector();
        int[] frame = new int[6];
        int count = 0;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            int value = -1;
            int c;
            do {
                c = in.read();
                if (c >= '0' && c <= '9') {
                    value = (value < 0 ? 0 : value * 10) + c - '0';
                    continue;
                }
                if (value >= 0) {
                    frame[count++] = value;
                    value = -1;
                    if (count == 6) {
                        frames.addElement(frame);
                        frame = new int[6];
                        count = 0;
                    }
                }
                if ((c == '\n' || c == -1) && frames.size() > 0) {
                    int[][] action = new int[frames.size()][];
                    frames.copyInto(action);
                    lines.addElement(action);
                    frames.removeAllElements();
                }
            } while (c != -1);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        actions = new int[lines.size()][][];
        lines.copyInto(actions);
    }
}
