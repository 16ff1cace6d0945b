/*
 * Covers the log pane written by Lua's printLog, the Settings dialog with its saved and applied
 * values, the how-to page served from a built URI, and window size and divider persistence.
 * Private no-argument window methods are reached through call, which invokes them reflectively on
 * the event thread. The settings and size tests check both the stored config values and the
 * window's fields, so a value must reach both places to pass.
 */
package com.pelsavex;

import static com.pelsavex.App.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The log pane, the Settings dialog, the how-to page, and the window's size and dividers kept
 * across starts.
 */
class WindowTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    static Object call(String name) throws Exception {
        // getDeclaredMethod with no parameter types finds only no-argument methods declared on the
        // window class itself.
        Method m = XXTColorPickerMainWnd.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return onEdt(() -> m.invoke(wnd));
    }

    @Test
    void printLogWritesTheLogPaneAndClearEmptiesIt() {
        RSyntaxTextArea log = field(wnd, "logEditor");
        lua("printLog('picked', 3, true)");
        // printLog joins its arguments with tabs and ends the line with a newline. The text is
        // polled rather than read once.
        waitFor(() -> onEdt(() -> log.getText().endsWith("picked\t3\ttrue\n")));
        onEdt(() -> button("ClearAllLogs").doClick());
        assertEquals("", onEdt(() -> log.getText()));
    }

    @Test
    void settingsAreSavedAndApplied() throws Exception {
        // later queues the click without waiting, so the modal dialog does not block the test
        // while waitDialog looks for it.
        later(() -> button("SetImageSavePathAndRemoteScreenshotOrientation").doClick());
        JDialog d = waitDialog(x -> x instanceof _1FCPConfWnd);
        onEdt(() -> {
            ((JToggleButton) field(d, "rightToggle")).doClick();
            ((JToggleButton) field(d, "saveToggle")).setSelected(true);
            ((JTextField) field(d, "textFieldDir")).setText(WORK.getPath());
            ((JComboBox<?>) field(d, "defaultScaleCombo")).setSelectedItem("200%");
            // The button is found by its localised label, so the match follows the current
            // language.
            find(d, javax.swing.JButton.class, b -> b.getText().equals(_1FCPUtils._LANG("Confirm"))).doClick();
        });
        waitFor(() -> !d.isShowing());
        // The right-hand orientation toggle is stored as 1, and "200%" is stored as the zoom 2.0.
        assertEquals(1, _1FCPUtils.configOptInteger("Screenshots", "orien", 0));
        assertEquals(2.0, _1FCPUtils.configOptDouble("Images", "defaultZoom", 1), 1e-9);
        assertEquals(1, (int) field(wnd, "shotOrien"));
        assertTrue((boolean) field(wnd, "shotNeedSave"));
        assertEquals(WORK.getPath(), field(wnd, "shotSavePath"));
        assertEquals(2.0, (double) field(wnd, "defaultImageScale"), 1e-9);
    }

    @Test
    void howToPageIsServed() throws Exception {
        // The page is fetched from the URI and read as UTF-8. It must carry anchors for all three
        // languages.
        URI uri = (URI) call("buildHowToUseDocsURI");
        String page = new String(uri.toURL().openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(page.contains("id=\"en\"") && page.contains("id=\"zh_CN\"") && page.contains("id=\"zh_TW\""));
        assertEquals("en", call("resolveHowToUseDocsHash"));
    }

    @Test
    void sizeAndDividersAreSavedAndRestored() throws Exception {
        ArrayList<JSplitPane> panes = field(wnd, "mainSplitPanes");
        onEdt(() -> {
            wnd.setSize(900, 700);
            wnd.validate();
            panes.get(0).setDividerLocation(300);
            wnd.validate();
        });
        // Saves width 900 and divider 300 before both are changed to other values.
        call("saveSettings");
        assertEquals(900, _1FCPUtils.configOptInteger("Screen", "width", 0));
        onEdt(() -> {
            wnd.setSize(800, 700);
            wnd.validate();
            panes.get(0).setDividerLocation(200);
            wnd.validate();
        });
        call("loadSettings");
        onEdt(() -> wnd.validate());
        assertEquals(900, (int) onEdt(() -> wnd.getWidth()));
        assertEquals(700, (int) onEdt(() -> wnd.getHeight()));
        // The divider is compared with the stored value rather than with 300, which the split pane
        // may have adjusted.
        assertEquals(_1FCPUtils.configOptInteger("SplitPanes", "pane_0_divider", 0),
                (int) onEdt(() -> panes.get(0).getDividerLocation()));
    }
}
