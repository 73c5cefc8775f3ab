import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Text and sound helpers for every screen. Texts are wrapped to the box width in the font set on
 * the Graphics and break at "\n". drawScrollText shows one page of a text at a time: canScrollUp
 * tells that more text follows, canScrollDown that a page lies before, and scrollDown and scrollUp
 * turn the page. A text other than the last one drawn starts at its first page.
 */
public class Dialog {

    private static String pagedText;
    /**
     * pagedText wrapped, kept from the frame it was first drawn.
     */
    private static Vector pagedLines;
    private static int page;
    private static int pageCount;
    private static boolean clickPrepared;
    private static Player click;

    /**
     * The short key click: a 30 ms square wave at 1 kHz, prepared once as an 8-bit 8 kHz WAV
     * player. Where the machine has no sound the player cannot be made and every click is silent.
     * Every screen change and every box that opens or closes clicks, so the next text drawn after
     * a click starts at its first page, even if it is the text shown before.
     */
    public static void playClick() {
        pagedText = null;
        try {
            if (!clickPrepared) {
                clickPrepared = true;
                byte[] wav = new byte[44 + 240];
                writeText(wav, 0, "RIFF");
                writeLittleEndian(wav, 4, wav.length - 8, 4);
                writeText(wav, 8, "WAVEfmt ");
                writeLittleEndian(wav, 16, 16, 4);
                writeLittleEndian(wav, 20, 1, 2);
                writeLittleEndian(wav, 22, 1, 2);
                writeLittleEndian(wav, 24, 8000, 4);
                writeLittleEndian(wav, 28, 8000, 4);
                writeLittleEndian(wav, 32, 1, 2);
                writeLittleEndian(wav, 34, 8, 2);
                writeText(wav, 36, "data");
                writeLittleEndian(wav, 40, 240, 4);
                for (int i = 0; i < 240; i++) {
                    wav[44 + i] = (byte) (i / 4 % 2 == 0 ? 168 : 88);
                }
                click = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
            }
            if (click != null) {
                click.setMediaTime(0);
                click.start();
            }
        } catch (Exception e) {
            click = null;
        }
    }

    private static void writeText(byte[] data, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            data[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void writeLittleEndian(byte[] data, int offset, int value, int size) {
        for (int i = 0; i < size; i++) {
            data[offset + i] = (byte) (value >> i * 8);
        }
    }

    public static void drawText(Graphics graphics, String text, int color, int x, int y, int width, int height) {
        drawTextAligned(graphics, text, x, y, width, height, color, 2, -1);
    }

    /**
     * align 1 centres each line, 2 starts it at x. valign -1 puts the text at the top of the box
     * and 1 at its bottom. Lines that do not fit the height are left out.
     */
    public static void drawTextAligned(Graphics graphics, String text, int x, int y, int width, int height, int color, int align, int valign) {
        Font font = graphics.getFont();
        Vector lines = wrap(font, text, width);
        int count = Math.min(lines.size(), height / font.getHeight());
        int top = valign == 1 ? y + height - count * font.getHeight() : y;
        drawLines(graphics, lines, 0, count, color, x, top, width, align);
    }

    public static void drawScrollText(Graphics graphics, String text, int color, int x, int y, int width, int height) {
        Font font = graphics.getFont();
        if (!text.equals(pagedText)) {
            pagedText = text;
            pagedLines = wrap(font, text, width);
            page = 0;
        }
        int perPage = Math.max(1, height / font.getHeight());
        pageCount = (pagedLines.size() + perPage - 1) / perPage;
        int first = page * perPage;
        drawLines(graphics, pagedLines, first, Math.min(perPage, pagedLines.size() - first), color, x, y, width, 2);
    }

    public static boolean canScrollUp() {
        return page < pageCount - 1;
    }

    public static boolean canScrollDown() {
        return page > 0;
    }

    public static void scrollDown() {
        if (canScrollUp()) {
            page++;
        }
    }

    public static void scrollUp() {
        if (canScrollDown()) {
            page--;
        }
    }

    private static void drawLines(Graphics graphics, Vector lines, int first, int count, int color, int x, int y, int width, int align) {
        Font font = graphics.getFont();
        graphics.setColor(color);
        for (int i = 0; i < count; i++) {
            String line = (String) lines.elementAt(first + i);
            int left = align == 1 ? x + (width - font.stringWidth(line)) / 2 : x;
            graphics.drawString(line, left, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Breaks at "\n" and after the last space that fits; a word wider than the box is cut where it
     * stops fitting.
     */
    private static Vector wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n' && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n') {
                if (lastSpace > start) {
                    end = lastSpace;
                } else if (end == start) {
                    end++;
                }
            }
            lines.addElement(text.substring(start, end).trim());
            start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
        return lines;
    }
}
