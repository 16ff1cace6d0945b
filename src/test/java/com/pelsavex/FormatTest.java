/*
 * Checks the code the "Points" custom format writes into the results table when F is pressed, how
 * its Config dialog changes that code, and what clicks on result rows do. Settings the test
 * changes are put back through Lua config calls in a finally block.
 */
package com.pelsavex;

import static com.pelsavex.App.*;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Generating code with the "Points" custom format, configuring it, and using the results.
 */
class FormatTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    /**
     * Reads the text in column 0 of results row r on the event thread.
     */
    static String row(int r) {
        JTable t = wnd.getResultsTable();
        return onEdt(() -> (String) t.getValueAt(r, 0));
    }

    /** Types a variable name and upper-case hex into the format's Config dialog, then presses the button. */
    static void configure(String buttonKey) {
        // Queued with later because the Config dialog is modal; the dialog's first text field and
        // first check box are filled, and the button is matched by its localized caption from
        // _LANG.
        later(() -> button("ConfigureTheOptionsForTheCustomFormatSelectedInTheLeftDropList").doClick());
        JDialog d = waitDialog(x -> x instanceof _1FCPCFConfWnd);
        onEdt(() -> {
            find(d, JTextField.class, f -> true).setText("pts");
            find(d, JCheckBox.class, c -> true).setSelected(true);
            find(d, JButton.class, b -> b.getText().equals(_1FCPUtils._LANG(buttonKey))).doClick();
        });
        waitFor(() -> !d.isShowing());
    }

    @Test
    void generatesPointsAndRectangleThenConfiguredVariable() throws Exception {
        hover(0, 0);
        key(KeyEvent.VK_Z, 0);
        RectanglesTest.drag(1, 1, 4, 3, SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
        hover(2, 1);
        key(KeyEvent.VK_0, 0);
        hover(1, 3);
        key(KeyEvent.VK_2, 0);
        key(KeyEvent.VK_F, 0);
        // Each point is written as x, y and its pixel colour in six lower-case hex digits, and the
        // shift-dragged rectangle as its two corners.
        assertEquals(String.format("{ {1, 3, 0x%06x}, {2, 1, 0x%06x} }", color(1, 3), color(2, 1)), row(0));
        assertEquals("1, 1, 4, 3", row(1));

        // Cancel leaves the output as it was.
        configure("Cancel");
        key(KeyEvent.VK_F, 0);
        assertEquals(String.format("{ {1, 3, 0x%06x}, {2, 1, 0x%06x} }", color(1, 3), color(2, 1)), row(0));
        configure("Confirm");
        try {
            key(KeyEvent.VK_F, 0);
            // After Confirm the list is assigned to pts and the hex digits are upper case.
            assertEquals(String.format("pts = { {1, 3, 0x%06X}, {2, 1, 0x%06X} }", color(1, 3), color(2, 1)), row(0));
        } finally {
            lua("configSetString('customformats.points', 'varname', '') configSetBoolean('customformats.points', 'upperHex', false)");
            RectanglesTest.drag(1, 1, 1, 1, SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
        }
    }

    @Test
    void resultsAreCopiedAndInsertedIntoTheEditor() {
        lua("_1func:getResultsTableCtrl():setModel(createTableDataModel({{'a = 1'}, {'b = 2'}}, {'Code'}))");
        JTable t = wnd.getResultsTable();
        var r1 = onEdt(() -> t.getCellRect(1, 0, true));
        // A double click with the left button on row 1 copies its text to the clipboard.
        onEdt(() -> t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                r1.x + 2, r1.y + 2, 2, false, MouseEvent.BUTTON1)));
        assertEquals("b = 2", clipboard());

        _1FCPLuaEditor editor = onEdt(() -> editors().addTabEx("results.lua", (String) null));
        // A single right click inserts the row's text into the selected editor, here the new empty
        // tab.
        onEdt(() -> t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                r1.x + 2, r1.y + 2, 1, false, MouseEvent.BUTTON3)));
        try {
            assertEquals("b = 2", onEdt(() -> editor.getText()));
        } finally {
            onEdt(() -> {
                editor.saveDone();
                editors().closeCurrentEditorTab();
            });
        }
    }

    @Test
    void revealFindsTheFormatModuleFile() throws Exception {
        // The declared method is reached by reflection with access checks off, and must give the
        // canonical path of points.lua under customformats in the working directory.
        var m = XXTColorPickerMainWnd.class.getDeclaredMethod("resolveSelectedCustomFormatFile");
        m.setAccessible(true);
        assertEquals(new File("customformats/points.lua").getCanonicalFile(), onEdt(() -> m.invoke(wnd)));
    }
}
