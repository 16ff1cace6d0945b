/*
 * Drives rectangle selection in the one shared picker window with synthetic mouse and key events,
 * then reads the results from the four-value spinner groups and from a Lua query. The zoom is set
 * to 8 before each test and back to 1 after it, so a fractional image coordinate such as 12.75
 * still falls inside one pixel. In each spinner group, index 0 and 1 hold the first corner and
 * index 2 and 3 the second: setting spinnerAS[2] moves the S corner's x.
 */
package com.pelsavex;

import static com.pelsavex.App.*;
import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The A/S and X/C rectangles: drawn by dragging, resized by their handles, moved by a right drag,
 * set by keys and spinners, and cleared by a Shift or Ctrl click.
 */
class RectanglesTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    @BeforeEach
    void zoomIn() {
        onEdt(() -> wnd.setImageScale(8));
    }

    @AfterEach
    void zoomBack() {
        onEdt(() -> wnd.setImageScale(1));
    }

    /**
     * Presses, sends two drag steps (the midpoint, then the end) and releases. The release carries
     * only mods, because the button is no longer held. For example, drag(2, 2, 10, 8, ...) drags
     * through (6, 5) and then (10, 8). Press and release have a click count of 1, and the drags
     * have 0.
     */
    static void drag(double x0, double y0, double x1, double y1, int mods, int button) {
        int down = button == MouseEvent.BUTTON1 ? BUTTON1_DOWN_MASK : BUTTON3_DOWN_MASK;
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0, mods | down, 1, button);
        mouse(MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2, mods | down, 0, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, mods | down, 0, 0);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1, mods, 1, button);
    }

    /**
     * Reads all four spinners on the event thread. The int casts unbox the values, so the spinners
     * must hold Integer values.
     */
    static int[] spinners(String name) {
        JSpinner[] s = field(wnd, name);
        return onEdt(() -> new int[]{(int) s[0].getValue(), (int) s[1].getValue(), (int) s[2].getValue(), (int) s[3].getValue()});
    }

    /**
     * Builds a call such as "return isASRectShow()" and converts the Lua result to a boolean.
     */
    static boolean shown(String rect) {
        return lua("return is" + rect + "RectShow()").toboolean();
    }

    @Test
    void shiftDragDrawsASThenHandlesResizeAndRightDragMoves() {
        drag(2, 2, 10, 8, SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
        assertArrayEquals(new int[]{2, 2, 10, 8}, spinners("spinnerAS"));
        assertTrue(shown("AS"));

        // the bottom-right handle sits on the corner after pixel (10, 8)
        drag(11, 9, 15, 12, 0, MouseEvent.BUTTON1);
        // Only the bottom-right corner moves. The top-left stays at (2, 2).
        assertArrayEquals(new int[]{2, 2, 15, 12}, spinners("spinnerAS"));

        drag(5, 5, 8, 6, 0, MouseEvent.BUTTON3);
        // The right drag from (5, 5) to (8, 6) shifts the whole rectangle by (3, 1): {2, 2, 15,
        // 12} becomes {5, 3, 18, 13}.
        assertArrayEquals(new int[]{5, 3, 18, 13}, spinners("spinnerAS"));

        // a Shift click on one pixel hides it
        drag(4, 4, 4, 4, SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
        assertFalse(shown("AS"));
        // Hiding the rectangle also zeroes its spinners.
        assertArrayEquals(new int[]{0, 0, 0, 0}, spinners("spinnerAS"));
    }

    @Test
    void ctrlDragDrawsXCAndCtrlClickClearsIt() {
        // pressed and released in the lower right of pixels, the drag still takes those pixels
        drag(12.75, 3.75, 6.75, 9.75, CTRL_DOWN_MASK, MouseEvent.BUTTON1);
        // The drag runs right to left, yet the result is ordered. Pixel x 12 and x 6 become 6..12,
        // and y 3 and y 9 become 3..9.
        assertArrayEquals(new int[]{6, 3, 12, 9}, spinners("spinnerXC"));
        assertTrue(shown("XC"));
        // A Ctrl click on a single pixel clears XC, just as a Shift click clears AS.
        drag(4, 4, 4, 4, CTRL_DOWN_MASK, MouseEvent.BUTTON1);
        assertFalse(shown("XC"));
    }

    @Test
    void keysAndSpinnersSetCornersAndButtonsCopyThem() {
        // X takes the hovered pixel as the first XC corner, and C takes it as the second corner.
        hover(3, 4);
        key(KeyEvent.VK_X, 0);
        hover(7, 9);
        key(KeyEvent.VK_C, 0);
        assertArrayEquals(new int[]{3, 4, 7, 9}, spinners("spinnerXC"));
        assertEquals(7, wnd.getPosC().getX());

        // Index 2 of the AS group is the S corner's x, so the window's S position follows the
        // spinner.
        JSpinner[] s = field(wnd, "spinnerAS");
        onEdt(() -> s[2].setValue(21));
        assertEquals(21, wnd.getPosS().getX());
        // The button labelled "C" copies the C corner as "x, y".
        onEdt(() -> find(wnd, javax.swing.JButton.class, b -> "C".equals(b.getText())).doClick());
        assertEquals("7, 9", clipboard());

        // Shift + letter moves the pointer to that corner, and the magnifier follows
        key(KeyEvent.VK_X, SHIFT_DOWN_MASK);
        // Shift+X moves the pointer back to the X corner, (3, 4).
        assertEquals(3, wnd.getCurrentMousePos().getX());
        assertEquals(4, wnd.getCurrentMousePos().getY());
    }
}
