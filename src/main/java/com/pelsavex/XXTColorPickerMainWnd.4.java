package com.pelsavex;
import com.formdev.flatlaf.util.SystemInfo;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Vector;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.jetbrains.annotations.Nullable;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.script.LuaScriptEngineFactory;

/**
 * Main window. Scripts number the ten fixed slots 0..9. Slot 0 is stored in the last array element
 * (index 9), and slots 1..9 in elements 0..8. Index 10 names only the eleventh mark button, and
 * indices from 11 up name entries of the extra register list.
 */
public class XXTColorPickerMainWnd extends JFrame {
    private JPanel mp = new JPanel(new BorderLayout());
    private RSyntaxTextArea logEditor = new RSyntaxTextArea();
    private ScriptEngine jsEngine;

    // JToggleButtons
    private JToggleButton[] markButtons = new JToggleButton[11];
    // Text fields
    private JTextField[] textFields = new JTextField[10];
    private JLabel[] colorLabels = new JLabel[10];
    private PosColor[] colorRegisters = new PosColor[10];
    private JTable extraPosColorsTable;
    private Vector<PosColor> extraColorRegisters = new Vector<>();
    private JComboBox customFormatChooser = new JComboBox<>();
    private Globals theLuaState;
    private final _1FCPTabbedLuaEditorPane luaEditors = new _1FCPTabbedLuaEditorPane();

    public void writeColorRegister(int idx, int x, int y, int r, int g, int b) {
        if (idx == 0) {
            // Slot 0 is the last array element, and only its colour is passed here, not x and y.
            colorRegisters[9].setXYRGB(r, g, b);
        } else if (idx > 0 && idx < 10) {
            // Slots 1..9 go to elements 0..8. Slot 10 matches no branch in this method and is
            // ignored.
            colorRegisters[idx - 1].setXYRGB(x, y, r, g, b);
        } else if (idx >= 11) {
            // Extra registers are addressed from 11, so slot 11 is list entry 0.
            idx -= 11;
            // All five values at -1 is the removal request. Removing shifts every later entry down
            // by one index. A removal past the end is ignored.
            if (x == -1 && y == -1 && r == -1 && g == -1 && b == -1) {
                if (extraColorRegisters.size() > idx) {
                    extraColorRegisters.remove(idx);
                }
            } else {
                System.out.println(extraColorRegisters);
                // An index past the end appends instead, so the entry lands at the current list
                // size rather than the requested index. For example, writing slot 15 into an empty
                // list stores it as entry 0, which is slot 11.
                if (extraColorRegisters.size() > idx) {
                    extraColorRegisters.set(idx, new PosColor(x, y, r, g, b));
                } else {
                    extraColorRegisters.add(new PosColor(x, y, r, g, b));
                }
            }
            // The table is redrawn after every extra-register request, including ignored removals.
            refreshExtraPosColorsTable(extraPosColorsTable);
        }
    }

    /**
     * Slot 10 is the only index above 9 with a mark button. Every other out-of-range index reads
     * as unselected.
     */
    public boolean isMarkSelected(int idx) {
        if (idx == 0) {
            return markButtons[9].getModel().isSelected();
        } else if (idx > 0 && idx < 10) {
            return markButtons[idx - 1].getModel().isSelected();
        } else {
            switch (idx) {
                case 10:
                    return markButtons[10].getModel().isSelected();
            }
        }
        return false;
    }

    public void setMarkSelected(int idx, boolean b) {
        if (idx == 0) {
            markButtons[9].getModel().setSelected(b);
        } else if (idx > 0 && idx < 10) {
            markButtons[idx - 1].getModel().setSelected(b);
        } else if (idx == 10) {
            markButtons[10].getModel().setSelected(b);
        }
    }

    /**
     * Returns null for any index outside 0..9, so callers must check the result.
     */
    public JTextField getTextFieldWithIndex(int idx) {
        if (idx == 0) {
            return textFields[9];
        } else if (idx > 0 && idx < 10) {
            return textFields[idx - 1];
        }
        return null;
    }

    public JComboBox getCustomFormatChooser() {
        return customFormatChooser;
    }

    private void revealSelectedCustomFormatInFileManager() {
        java.io.File moduleFile = resolveSelectedCustomFormatFile();
        if (moduleFile == null) {
            dialogErr(_1FCPUtils._LANG("UnableToLocateCustomFormatFile"));
            return;
        }

        if (!revealFileInFileManager(moduleFile)) {
            dialogErr(_1FCPUtils._LANG("UnableToRevealCustomFormatFile"));
        }
    }

    /**
     * Finds the Lua source file behind the chosen custom format. Returns null if any step along
     * the way is absent or if any exception is thrown.
     */
    @Nullable
    private java.io.File resolveSelectedCustomFormatFile() {
        if (theLuaState == null) {
            return null;
        }
        int selectedIndex = customFormatChooser.getSelectedIndex();
        if (selectedIndex < 0) {
            return null;
        }

        try {
            LuaValue pkg = theLuaState.get("package");
            if (pkg.isnil()) {
                return null;
            }
            LuaValue oneFunc = pkg.get("1func");
            if (oneFunc.isnil()) {
                return null;
            }
            LuaValue customFormats = oneFunc.get("customformats");
            if (customFormats.isnil()) {
                return null;
            }
            // Combo box indices start at 0 while the Lua list starts at 1, so item 0 reads entry
            // 1.
            LuaValue entry = customFormats.get(selectedIndex + 1);
            if (entry.isnil()) {
                return null;
            }
            String relativePath = null;
            // An explicit __module_path takes priority. Otherwise the module name is turned into a
            // path, e.g. "formats.hex" becomes "formats/hex.lua".
            LuaValue modulePath = entry.get("__module_path");
            if (!modulePath.isnil()) {
                // checkjstring throws for a non-string value, and the catch below turns that into
                // null.
                relativePath = modulePath.checkjstring();
            } else {
                LuaValue moduleName = entry.get("__module_name");
                if (!moduleName.isnil()) {
                    relativePath = moduleName.checkjstring().replace('.', '/') + ".lua";
                }
            }
            if (relativePath == null || relativePath.isEmpty()) {
                return null;
            }

            // A relative path is tried against the working directory first, then under "src".
            java.io.File moduleFile = new java.io.File(relativePath);
            if (!moduleFile.exists()) {
                moduleFile = new java.io.File("src", relativePath);
            }
            if (!moduleFile.exists()) {
                return null;
            }
            // The canonical form gives the file manager an absolute path with no "." or ".."
            // parts.
            return moduleFile.getCanonicalFile();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true once the helper process is launched or the folder is opened; the helper's own
     * outcome is not checked. Returns false on an I/O error, or on other platforms without desktop
     * support.
     */
    private boolean revealFileInFileManager(java.io.File file) {
        try {
            if (SystemInfo.isWindows) {
                // Explorer needs "/select," and the path joined into one argument in order to
                // highlight the file.
                new ProcessBuilder("explorer.exe", "/select," + file.getAbsolutePath()).start();
                return true;
            } else if (SystemInfo.isMacOS) {
                // "-R" reveals the file in Finder instead of opening it.
                new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
                return true;
            } else if (Desktop.isDesktopSupported()) {
                // This route can only open a folder, so the parent is opened. A file with no
                // parent is opened itself.
                java.io.File parent = file.getParentFile();
                Desktop.getDesktop().open(parent != null ? parent : file);
                return true;
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setColorLabelColor(int idx, int c) {
        if (idx == 0) {
            colorLabels[9].setBackground(new Color(c));
        } else if (idx > 0 && idx < 10) {
            colorLabels[idx - 1].setBackground(new Color(c));
        }
    }

    /**
     * Clearing applies the panel's background, so a cleared label blends into the window.
     */
    public void clearColorLabelColor(int idx) {
        if (idx == 0) {
            colorLabels[9].setBackground(mp.getBackground());
        } else if (idx > 0 && idx < 10) {
            colorLabels[idx - 1].setBackground(mp.getBackground());
        }
    }

    /**
     * The position is always 0,0 here; only the label's colour is carried. Indices outside 0..9
     * give a PosColor built from all zeros.
     */
    public PosColor getColorLabelColor(int idx) {
        if (idx == 0) {
            return new PosColor(0, 0, colorLabels[9].getBackground().getRGB());
        } else if (idx > 0 && idx < 10) {
            return new PosColor(0, 0, colorLabels[idx - 1].getBackground().getRGB());
        }
        return new PosColor(0, 0, 0);
    }

    public Globals getTheLuaState() {
        return theLuaState;
    }

    /**
     * The append is queued onto the event dispatch thread, so scripts running on other threads can
     * log. The caret is moved to the end to keep the newest text in view.
     */
    public void print(String s) {
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    logEditor.append(s);
                    logEditor.setCaretPosition(logEditor.getText().length());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no tabs open, an untitled tab is created and selected. Only that new editor gets the
     * key listener here.
     */
    public _1FCPLuaEditor getTheEditor() {
        if (luaEditors.getTabCount() < 1) {
            luaEditors.addTabEx(_1FCPUtils._LANG("Untitled"), (String) null).saveDone();
            luaEditors.setSelectedIndex(0);
            luaEditors.getSelectedEditor().addKeyListener(editorKeyAdapter);
            return luaEditors.getSelectedEditor();
        } else {
            return luaEditors.getSelectedEditor();
        }
    }

    /**
     * Turns a UI array position back into the script slot number, the reverse of the mapping used
     * by the setters. Position 9 becomes slot 0, positions 0..8 become 1..9, 10 stays 10, and
     * anything else is sent as -1.
     */
    private void clearButtonsCallback(int idx) {
        int index;
        if (idx == 10) {
            index = idx;
        } else if (idx == 9) {
            index = 0;
        } else if (idx >= 0 && idx < 9) {
            index = idx + 1;
        } else {
            index = -1;
        }
        try {
            Globals _G = theLuaState;
            // If the Lua state has not been created yet, the lookup chain throws and the failure
            // is shown through the error dialog.
            LuaValue onClearButtonClick = _G.get("package").get("1func").get("callbacks").get("onClearButtonClick");
            if (onClearButtonClick == null) {
                dialogErr("No such function 'onClearButtonClick'.");
                return;
            }
            onClearButtonClick.call(LuaValue.valueOf(index));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onClearButtonClick error.\n" + ee.getLocalizedMessage());
        }
    }

    private void textFieldDoubleClickCallback(int idx) {
        int index;
        if (idx == 10) {
            index = idx;
        } else if (idx == 9) {
            index = 0;
        } else if (idx >= 0 && idx < 9) {
            index = idx + 1;
        } else {
            index = -1;
        }
        try {
            Globals _G = theLuaState;
            LuaValue onTextFieldDoubleClick = _G.get("package").get("1func").get("callbacks").get("onTextFieldDoubleClick");
            if (onTextFieldDoubleClick == null) {
                dialogErr("No such function 'onTextFieldDoubleClick'.");
                return;
            }
            onTextFieldDoubleClick.call(LuaValue.valueOf(index));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onTextFieldDoubleClick error.\n" + ee.getLocalizedMessage());
        }
    }

    private void textFieldKeyPressedCallback(KeyEvent e, int idx) {
        int index;
        if (idx == 10) {
            index = idx;
        } else if (idx == 9) {
            index = 0;
        } else if (idx >= 0 && idx < 9) {
            index = idx + 1;
        } else {
            index = -1;
        }
        try {
            Globals _G = theLuaState;
            LuaValue onTextFieldKeyPressed = _G.get("package").get("1func").get("callbacks").get("onTextFieldKeyPressed");
            if (onTextFieldKeyPressed == null) {
                dialogErr("No such function 'onTextFieldKeyPressed'.");
                return;
            }
            onTextFieldKeyPressed.call(CoerceJavaToLua.coerce(e), LuaValue.valueOf(index));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onTextFieldKeyPressed error.\n" + ee.getLocalizedMessage());
        }
    }

    private void colorLabelDoubleClickCallback(int idx) {
        int index;
        if (idx == 10) {
            index = idx;
        } else if (idx == 9) {
            index = 0;
        } else if (idx >= 0 && idx < 9) {
            index = idx + 1;
        } else {
            index = -1;
        }
        try {
            Globals _G = theLuaState;
            LuaValue onColorLabelDoubleClick = _G.get("package").get("1func").get("callbacks").get("onColorLabelDoubleClick");
            if (onColorLabelDoubleClick == null) {
                dialogErr("No such function 'onColorLabelDoubleClick'.");
                return;
            }
            onColorLabelDoubleClick.call(LuaValue.valueOf(index));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onColorLabelDoubleClick error.\n" + ee.getLocalizedMessage());
        }
    }

    private void extraColorLabelClick(int idx) {
        // Extra-row positions are shifted by 11 before reaching Lua, so row 0 is slot 11. This
        // matches the offset used in writeColorRegister.
        int index = idx + 11;
        try {
            Globals _G = theLuaState;
            LuaValue onExtraColorLabelClick = _G.get("package").get("1func").get("callbacks").get("onExtraColorLabelClick");
            if (onExtraColorLabelClick == null) {
                dialogErr("No such function 'onExtraColorLabelClick'.");
                return;
            }
            onExtraColorLabelClick.call(LuaValue.valueOf(index));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onExtraColorLabelClick error.\n" + ee.getLocalizedMessage());
        }
    }

    private void extraColorLabelDoubleClick(int idx) {
        int index = idx + 11;
        try {
            Globals _G = theLuaState;
            LuaValue onExtraColorLabelDoubleClick = _G.get("package").get("1func").get("callbacks").get("onExtraColorLabelDoubleClick");
            if (onExtraColorLabelDoubleClick == null) {
                dialogErr("No such function 'onExtraColorLabelDoubleClick'.");
                return;
            }
            onExtraColorLabelDoubleClick.call(LuaValue.valueOf(index));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onExtraColorLabelDoubleClick error.\n" + ee.getLocalizedMessage());
        }
    }

    private void extraPosColorFieldDoubleClick(int idx) {
        int index = idx + 11;
        try {
            Globals _G = theLuaState;
            LuaValue onExtraPosColorFieldDoubleClick = _G.get("package").get("1func").get("callbacks").get("onExtraPosColorFieldDoubleClick");
            if (onExtraPosColorFieldDoubleClick == null) {
                dialogErr("No such function 'onExtraPosColorFieldDoubleClick'.");
                return;
            }
            onExtraPosColorFieldDoubleClick.call(LuaValue.valueOf(index));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onExtraPosColorFieldDoubleClick error.\n" + ee.getLocalizedMessage());
        }
    }

    private void extraPosColorFieldKeyPressed(KeyEvent e, int idx) {
        int index = idx + 11;
        try {
            Globals _G = theLuaState;
            LuaValue onExtraPosColorFieldKeyPressed = _G.get("package").get("1func").get("callbacks").get("onExtraPosColorFieldKeyPressed");
            if (onExtraPosColorFieldKeyPressed == null) {
                dialogErr("No such function 'onExtraPosColorFieldKeyPressed'.");
                return;
            }
            onExtraPosColorFieldKeyPressed.call(CoerceJavaToLua.coerce(e), LuaValue.valueOf(index));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onExtraPosColorFieldKeyPressed error.\n" + ee.getLocalizedMessage());
        }
    }

    private void colorLabelClickCallback(int idx) {
        int index;
        if (idx == 10) {
            index = idx;
        } else if (idx == 9) {
            index = 0;
        } else if (idx >= 0 && idx < 9) {
            index = idx + 1;
        } else {
            index = -1;
        }
        try {
            Globals _G = theLuaState;
            LuaValue onColorLabelClick = _G.get("package").get("1func").get("callbacks").get("onColorLabelClick");
            if (onColorLabelClick == null) {
                dialogErr("No such function 'onColorLabelClick'.");
                return;
            }
            onColorLabelClick.call(LuaValue.valueOf(index));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onColorLabelClick error.\n" + ee.getLocalizedMessage());
        }
    }

    private void confButtonClickCallback() {
        try {
            Globals _G = theLuaState;
            LuaValue onConfButtonClick = _G.get("package").get("1func").get("callbacks").get("onConfButtonClick");
            if (onConfButtonClick == null) {
                dialogErr("No such function 'onConfButtonClick'.");
                return;
            }
            onConfButtonClick.call();
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onConfButtonClick error.\n" + ee.getLocalizedMessage());
        }
    }

    private void makeScriptsButtonCallback() {
        try {
            Globals _G = theLuaState;
            LuaValue onMakeScriptsButtonClick = _G.get("package").get("1func").get("callbacks").get("onMakeScriptsButtonClick");
            if (onMakeScriptsButtonClick == null) {
                dialogErr("No such function 'onMakeScriptsButtonClick'.");
                return;
            }
            onMakeScriptsButtonClick.call();
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onMakeScriptsButtonClick error.\n" + ee.getLocalizedMessage());
        }
    }

    private void resultsTableDoubleClickCallback(MouseEvent e, int row, int col) {
        try {
            Globals _G = theLuaState;
            // The cast throws if the callback is not a function, and the catch reports it like any
            // other script error.
            LuaFunction onResultsTableDoubleClickCallback = (LuaFunction) _G.get("package").get("1func").get("callbacks").get("onResultsTableDoubleClickCallback");
            if (onResultsTableDoubleClickCallback == null) {
                dialogErr("No such function 'onResultsTableDoubleClickCallback'.");
                return;
            }
            onResultsTableDoubleClickCallback.call(CoerceJavaToLua.coerce(e), LuaValue.valueOf(row), LuaValue.valueOf(col));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onResultsTableDoubleClickCallback error.\n" + ee.getLocalizedMessage());
        }
    }

    private void resultsTableRightClickCallback(MouseEvent e, int row, int col) {
        try {
            Globals _G = theLuaState;
            LuaFunction onResultsTableRightClickCallback = (LuaFunction) _G.get("package").get("1func").get("callbacks").get("onResultsTableRightClickCallback");
            if (onResultsTableRightClickCallback == null) {
                dialogErr("No such function 'onResultsTableRightClickCallback'.");
                return;
            }
            onResultsTableRightClickCallback.call(CoerceJavaToLua.coerce(e), LuaValue.valueOf(row), LuaValue.valueOf(col));
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onResultsTableRightClickCallback error.\n" + ee.getLocalizedMessage());
        }
    }

    /**
     * Registers the Lua factory under all of its extensions, MIME types and names, so a lookup by
     * any of them finds it. Other engines still come from the manager's normal discovery.
     */
    private ScriptEngineManager createScriptEngineManager() {
        ScriptEngineManager factory = new ScriptEngineManager();
        LuaScriptEngineFactory luaEngineFactory = new LuaScriptEngineFactory();
        for (String ext : luaEngineFactory.getExtensions()) factory.registerEngineExtension(ext, luaEngineFactory);
        for (String mty : luaEngineFactory.getMimeTypes()) factory.registerEngineMimeType(mty, luaEngineFactory);
        for (String name : luaEngineFactory.getNames()) factory.registerEngineName(name, luaEngineFactory);
        return factory;
    }

    private void initJSEngine() {
        ScriptEngineManager factory = createScriptEngineManager();
        jsEngine = factory.getEngineByName("nashorn");
        try {
            // The helper constructor can throw AWTException. Without it the scripts have no
            // utilities object, so startup ends here.
            jsEngine.put("SZUtils", new _1FCPScriptUtils(this));
        } catch (AWTException e) {
            e.printStackTrace();
            dialogErr("Init failed..");
            System.exit(0);
        }
        try {
            // The path is resolved against the working directory. A missing or invalid init script
            // also ends the process after the dialog.
            jsEngine.eval(new FileReader("scripts/init.js"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dialogErr("'scripts/init.js' not found.");
            System.exit(0);
        } catch (ScriptException e) {
            e.printStackTrace();
            dialogErr("Invalid script 'scripts/init.js'.");
            System.exit(0);
        }
    }
}
