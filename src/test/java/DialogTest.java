/*
 * Drives the running game with key presses and reads its state back by field name to check
 * Dialog's paging and text drawing. The tests run in name order because each starts where the one
 * before ends: a leaves the game on the main menu, b draws off screen while that menu idles, and c
 * starts from the menu. frames waits until the game has drawn since a press, so state is read only
 * after the press has taken effect; open adds the wait for the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest extends GameHarness {

    static final int SCREEN_BACK_TO_MENU = 16;

    static boolean flag(String field) throws Exception {
        return ((Boolean) get(field)).booleanValue();
    }

    /** Waits until the game has drawn a few frames since now. */
    static void frames() throws Exception {
        // Three changes of lastFrameTime are awaited, each for at most 5 s; a stalled game ends
        // the wait without failing here.
        for (int i = 0; i < 3; i++) {
            Object last = get("lastFrameTime");
            long end = System.currentTimeMillis() + 5000;
            while (get("lastFrameTime").equals(last) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    static void open(int key, int screen) throws Exception {
        press(key);
        waitForScreen(screen);
        frames();
    }

    @Test
    public void a_helpAndAboutPageAndReturnToTheMenu() throws Exception {
        toMainMenu();
        press(DOWN);
        open(FIRE, SCREEN_HELP);
        // more than one page: "Page up and down keys" shows
        assertTrue(Dialog.canScrollUp());
        assertFalse(Dialog.canScrollDown());
        press(DOWN);
        assertFalse(Dialog.canScrollUp());
        assertTrue(Dialog.canScrollDown());
        press(DOWN);
        assertTrue("stays on the last page", Dialog.canScrollDown());
        press(UP);
        assertTrue(Dialog.canScrollUp());
        assertFalse(Dialog.canScrollDown());
        // Help is left on its second page; the click of the screen change makes it start again at
        // page one.
        press(DOWN);
        open(RIGHT_SOFT, SCREEN_MAIN_MENU);
        open(FIRE, SCREEN_HELP);
        boolean reopenedAtFirstPage = !Dialog.canScrollDown();
        open(RIGHT_SOFT, SCREEN_MAIN_MENU);
        press(DOWN);
        open(FIRE, SCREEN_ABOUT);
        // one page: no "Page up and down keys"
        assertFalse(Dialog.canScrollUp() || Dialog.canScrollDown());
        open(RIGHT_SOFT, SCREEN_MAIN_MENU);
        // This is asserted only once the game is back on the main menu, so a failure still leaves
        // the next test its starting screen.
        assertTrue("Help opens again at its first page", reopenedAtFirstPage);
    }

    /** Runs while the main menu, which draws no paged text, idles. */
    @Test
    public void b_pagingRules() throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        int line = g.getFont().getHeight();
        Dialog.drawScrollText(g, "one\ntwo\nthree", 0, 0, 0, 200, 3 * line);
        assertFalse("a text that fits is one page", Dialog.canScrollUp() || Dialog.canScrollDown());
        // One pixel short of three lines gives two lines per page, so three lines need two pages.
        Dialog.drawScrollText(g, "four\nfive\nsix", 0, 0, 0, 200, 3 * line - 1);
        assertTrue(Dialog.canScrollUp());

        String ten = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10";
        // perPage is 3, so pageCount = (10 + 2) / 3 = 4; the fourth scrollDown, past page 3, does
        // nothing.
        Dialog.drawScrollText(g, ten, 0, 0, 0, 200, 3 * line);
        for (int i = 0; i < 4; i++) {
            Dialog.scrollDown();
        }
        assertFalse("the fourth page is the last", Dialog.canScrollUp());
        assertTrue(Dialog.canScrollDown());
        // the last page holds "10" alone
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        Dialog.drawScrollText(g, ten, 0, 0, 0, 200, 3 * line);
        assertTrue(inked(image, 0, 0, 200, line));
        assertFalse(inked(image, 0, line, 240, 320 - line));
        for (int i = 0; i < 3; i++) {
            Dialog.scrollUp();
        }
        assertFalse("back at the first page", Dialog.canScrollDown());
        // scrollUp on page 0 does nothing; the scrollDown that follows leaves page 1 set, yet the
        // new text below still opens at page 0.
        Dialog.scrollUp();
        assertTrue(Dialog.canScrollUp());
        Dialog.scrollDown();
        Dialog.drawScrollText(g, "a\nb\nc\nd", 0, 0, 0, 200, 3 * line);
        assertFalse("a new text starts at its first page", Dialog.canScrollDown());
        assertTrue(Dialog.canScrollUp());

        // words wrap inside the box width and lines below its height are left out
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        // A 60 px box two lines high at (10, 10): the wrapped lines must stay left of x = 70, and
        // the third line and those after it are not drawn.
        Dialog.drawText(g, "aaa bbb ccc ddd eee fff ggg hhh iii", 0, 10, 10, 60, 2 * line);
        assertTrue(inked(image, 10, 10 + line, 60, line));
        assertFalse(inked(image, 70, 0, 170, 320));
        assertFalse(inked(image, 0, 10 + 2 * line, 240, 300 - 2 * line));
    }

    static boolean inked(Image image, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        // Any pixel that is not white counts, whatever its alpha.
        return java.util.Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) != 0xffffff);
    }

    @Test
    public void c_messageAndConfirmBoxesAnswerAndPage() throws Exception {
        press(UP, 2);
        open(FIRE, SCREEN_SAVE_SLOT);
        open(FIRE, SCREEN_TUTORIAL_PROMPT);
        open(RIGHT_SOFT, SCREEN_ARMY_CHOOSE);
        assertFalse("no to help: no tutorial", flag("tutorialActive"));
        playStage();
        // pause menu, back to the main menu, yes
        open(LEFT_SOFT, SCREEN_PAUSE_MENU);
        press(UP);
        open(FIRE, SCREEN_BACK_TO_MENU);
        open(LEFT_SOFT, SCREEN_MAIN_MENU);
        open(FIRE, SCREEN_SAVE_SLOT);
        assertTrue(((boolean[]) get("slotUsed"))[0]);
        // Delete Archive: no keeps the slot, yes blanks it
        for (int answer : new int[] {RIGHT_SOFT, LEFT_SOFT}) {
            press(FIRE);
            press(DOWN);
            press(FIRE);
            assertTrue(flag("confirmBoxShown"));
            press(answer);
            frames();
            assertFalse(flag("confirmBoxShown"));
            assertEquals(0, ((Integer) get("saveSlotMode")).intValue());
            assertEquals(answer == RIGHT_SOFT, ((boolean[]) get("slotUsed"))[0]);
        }
        // yes to help: the tutorial's second text is two pages; FIRE pages, then closes it
        open(FIRE, SCREEN_TUTORIAL_PROMPT);
        open(FIRE, SCREEN_ARMY_CHOOSE);
        assertTrue(flag("tutorialActive"));
        press(FIRE);
        String second = ((String[]) get("tutorialTexts"))[1];
        // Up to 100 rounds of frames are allowed for the tutorial to reach its second text.
        for (int i = 0; i < 100 && !second.equals(get("messageText")); i++) {
            frames();
        }
        frames();
        assertTrue(flag("messageBoxShown"));
        assertTrue(Dialog.canScrollUp());
        // FIRE turns the page while more text follows, and closes the box only on the last page.
        press(FIRE);
        assertTrue("open until its last page", flag("messageBoxShown"));
        assertFalse(Dialog.canScrollUp());
        press(FIRE);
        // closed (the tutorial may show its next text)
        assertFalse(flag("messageBoxShown") && second.equals(get("messageText")));
    }
}
