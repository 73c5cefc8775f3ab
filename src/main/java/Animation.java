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
        Vector numbers = new Vector();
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
                    numbers.addElement(new Integer(value));
                    value = -1;
                }
                if ((c == '\n' || c == -1) && numbers.size() > 0) {
                    int[][] frames = new int[numbers.size() / 6][6];
                    for (int i = 0; i < frames.length * 6; i++) {
                        frames[i / 6][i % 6] = ((Integer) numbers.elementAt(i)).intValue();
                    }
                    lines.addElement(frames);
                    numbers.removeAllElements();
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
