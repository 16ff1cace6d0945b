/*
 * Tests the colour registers. Hovering feeds the magnifier, and digit keys store the hovered
 * pixel's position and colour into the register numbered by the key. Shift+digit, Delete and the
 * clear buttons empty registers, and double clicks append rows to the extra table. Label, clear
 * and mark buttons are indexed in keyboard order: registers 1..9 sit at index 0..8 and register 0
 * at index 9. Before each test the pointer is put on pixel (0, 0) and Z is pressed. The table test
 * counts on starting with no extra rows, since three double clicks must give exactly three.
 */
package com.pelsavex;

import static com.pelsavex.App.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The magnifier, and picking pixels into the registers and the extra table, then clearing them.
 */
class RegistersTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    @BeforeEach
    void clearAll() {
        hover(0, 0);
        key(KeyEvent.VK_Z, 0);
    }

    static String text(int n) {
        // Text of register field n, read on the event thread.
        return onEdt(() -> wnd.getTextFieldWithIndex(n).getText());
    }

    static String reg(int x, int y) {
        // The expected field text, with the colour as six hex digits. For example, pixel (5, 7)
        // with colour 0x0a0b0c gives "5, 7, 0x0a0b0c".
        return String.format("%d, %d, 0x%06x", x, y, color(x, y));
    }

    /** A double click on image pixel (x, y). */
    static void doubleClick(int x, int y) {
        // The hover comes first, so the window's current position is already on the pixel when the
        // click with count 2 arrives. No CLICKED event is sent.
        hover(x, y);
        mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, 2, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, 0, 2, MouseEvent.BUTTON1);
    }

    @Test
    void magnifierFollowsTheMouseAndTogglesItsGrid() {
        hover(5, 7);
        // The magnifier's info area shows the same text a register would get.
        assertEquals(reg(5, 7), onEdt(() -> ((JTextArea) field(wnd, "zoomInfoTextArea")).getText()));
        Object zoom = field(wnd, "zoomPanel");
        BufferedImage seen = field(zoom, "bi");
        // The middle cell of the 23 x 23 view is the pixel under the mouse.
        assertEquals(color(5, 7), seen.getRGB(11, 11) & 0xFFFFFF);
        // The grid state is read before the click and expected to flip. It is not restored
        // afterwards.
        boolean grid = onEdt(() -> (Boolean) field(zoom, "isGridOn"));
        onEdt(() -> button("GridForMagnifyingBelowToggle").doClick());
        assertEquals(!grid, onEdt(() -> (Boolean) field(zoom, "isGridOn")));
    }

    @Test
    void digitsStoreAndShiftDigitsClear() {
        hover(5, 7);
        key(KeyEvent.VK_1, 0);
        hover(9, 3);
        key(KeyEvent.VK_0, 0);
        assertEquals(reg(5, 7), text(1));
        assertEquals(reg(9, 3), text(0));
        // Register 0 keeps the hovered x, 9.
        assertEquals(9, wnd.readColorRegister(0).getX());
        JLabel[] labels = field(wnd, "colorLabels");
        // Register 0's colour label is index 9, the last one, in keyboard order.
        assertEquals(color(9, 3), onEdt(() -> labels[9].getBackground().getRGB() & 0xFFFFFF));

        key(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("", text(1));
        // Shift+1 empties the text and also leaves the register undefined.
        assertTrue(wnd.readColorRegister(1).isUndef());
        // Delete in the register's field clears it too.
        key(onEdt(() -> wnd.getTextFieldWithIndex(0)), KeyEvent.VK_DELETE, 0);
        assertTrue(wnd.readColorRegister(0).isUndef());

        hover(2, 2);
        key(KeyEvent.VK_2, 0);
        JButton[] clear = field(wnd, "clearButtons");
        // clearButtons[1] belongs to register 2 in keyboard order.
        onEdt(() -> clear[1].doClick());
        assertEquals("", text(2));
    }

    @Test
    void scriptsWriteSlotZeroAndExtrasWithoutText() {
        // The arguments are register, x, y, then red, green and blue: 1, 2, 3 give 0x010203.
        lua("_1func:writeColorRegister(0, 4, 6, 1, 2, 3)");
        PosColor p = wnd.readColorRegister(0);
        assertEquals(4, p.getX());
        assertEquals(6, p.getY());
        assertEquals(0x010203, p.getRGB());

        // Slot 11 lies past the ten digit registers, so the write goes to the extra table. A
        // script write leaves that entry's text null.
        lua("_1func:writeColorRegister(11, 1, 2, 3)");
        assertEquals(1, wnd.getExtraColorRegistersCount());
        assertNull(wnd.getExtraPosColorsRegisterText(0));
    }

    @Test
    void labelsCopyColorAndClearAllEmptiesEverything() {
        hover(3, 4);
        key(KeyEvent.VK_3, 0);
        JLabel[] labels = field(wnd, "colorLabels");
        // A single click at (2, 2) inside the label of register 3 (index 2) copies its colour as
        // "0x" plus six hex digits.
        onEdt(() -> labels[2].dispatchEvent(new MouseEvent(labels[2], MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
        assertEquals(String.format("0x%06x", color(3, 4)), clipboard());

        doubleClick(1, 1);
        JButton[] clear = field(wnd, "clearButtons");
        // Index 10 lies past the ten register slots. It empties the digit registers and the extra
        // table alike.
        onEdt(() -> clear[10].doClick());
        assertEquals("", text(3));
        assertEquals(0, wnd.getExtraColorRegistersCount());
    }

    @Test
    void doubleClicksFillTheExtraTableAndDeleteKeepsRowsAligned() {
        doubleClick(1, 1);
        doubleClick(2, 2);
        doubleClick(3, 3);
        JTable table = wnd.getExtraPosColorsTable();
        assertEquals(3, onEdt(() -> table.getRowCount()));
        assertEquals(reg(2, 2), onEdt(() -> table.getValueAt(1, 1)));
        // Column 3 shows the register number. Extras start at 11, so row 1 shows "12".
        assertEquals("12", onEdt(() -> table.getValueAt(1, 3)));

        // Delete key on the selected first row.
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        // Removing the first row shifts the (2, 2) entry up into row 0, and register 11 now holds
        // it. Rows and register numbers stay matched.
        key(table, KeyEvent.VK_DELETE, 0);
        assertEquals(2, wnd.getExtraColorRegistersCount());
        assertEquals(reg(2, 2), onEdt(() -> table.getValueAt(0, 1)));
        assertEquals(2, wnd.readColorRegister(11).getX());

        // The Delete button of the second row.
        onEdt(() -> {
            // Column 0's editor is the row's Delete button. Editing the cell creates it, and
            // clicking it removes row 1, the (3, 3) entry.
            table.editCellAt(1, 0);
            ((JButton) table.getEditorComponent()).doClick();
        });
        assertEquals(1, wnd.getExtraColorRegistersCount());
        assertEquals(reg(2, 2), onEdt(() -> table.getValueAt(0, 1)));
    }

    @Test
    void marksDrawTheRegistersOnTheImage() {
        hover(20, 15);
        key(KeyEvent.VK_5, 0);
        // The first picture is painted before any mark is on, so a change must come from the
        // marks.
        BufferedImage plain = paintImage();
        JToggleButton[] marks = field(wnd, "markButtons");
        onEdt(() -> {
            // marks[4] belongs to register 5, the one just filled.
            marks[4].doClick();
            marks[10].doClick();
        });
        try {
            assertTrue(wnd.isMarkSelected(5));
            assertFalse(sameImage(plain, paintImage()));
        } finally {
            // Both marks are toggled off in finally, so later paints start unmarked even if an
            // assertion fails.
            onEdt(() -> {
                marks[4].doClick();
                marks[10].doClick();
            });
        }
    }

    /**
     * Paints the selected image view into an RGB buffer of the view's current size, on the event
     * thread.
     */
    static BufferedImage paintImage() {
        return onEdt(() -> {
            var view = images().getSelectedImageScroll().getImageView();
            BufferedImage bi = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            var g = bi.createGraphics();
            view.paint(g);
            g.dispose();
            return bi;
        });
    }

    /**
     * Compares pixel by pixel over a's size. b must be at least as large; here both are painted
     * from the same view.
     */
    static boolean sameImage(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
