package com.pelsavex;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBInsets;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.BadLocationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.tuple.Pair;
import org.fife.rsta.ui.CollapsibleSectionPanel;
import org.fife.rsta.ui.GoToDialog;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.FindToolBar;
import org.fife.rsta.ui.search.ReplaceToolBar;

/**
 * Main window: an image view on one side of a split pane and a tabbed Lua editor with its toolbar
 * on the other.
 */
public class XXTColorPickerMainWnd extends JFrame {
    public static XXTColorPickerMainWnd sharedWnd = null;

    private File currentScriptFile = null;

    private DropTargetAdapter fileDropTargetAdapter;

    private ArrayList<JSplitPane> mainSplitPanes = new ArrayList<>();

    private Font FONT_MONO_000_012 = JBFont.create(new Font("Monospaced", Font.PLAIN, 12));
    private Font FONT_SANSSERIF_000_013 = JBFont.create(new Font("SansSerif",Font.PLAIN,13));

    XXTColorPickerMainWnd mainWnd;
    private JButton findButton;
    private JButton replaceButton;
    private JButton saveScriptButton;
    private JButton runLuaButton;
    private JButton stopLuaButton;
    private JButton syntaxCheckButton;
    private JButton gotoButton;

    private AtomicBoolean encripting = new AtomicBoolean(false);
    private AtomicBoolean stoping = new AtomicBoolean(false);

    private final _1FCPTabbedLuaEditorPane luaEditors = new _1FCPTabbedLuaEditorPane();

    private static Icon ICON_DATAENC,ICON_SYNCHECK,ICON_FIND,ICON_REPLACE,ICON_JUMP,ICON_PLAY,ICON_SAVE,ICON_OPEN,ICON_STOP,ICON_NEW;
    private static boolean isMac = false;
    
    /**
     * 创建主界面
     * @return 面板
     */
    private JComponent createCenterPanel() {
        // --- 截屏区 和 主界面 切页面
        final JSplitPane splitPane = new JSplitPane();
        // Every split pane built here is also recorded in mainSplitPanes.
        mainSplitPanes.add(splitPane);
        splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        final JComponent imgView = initImagesViewPanel();
        // In a horizontal split the bottom component is the right side. The editor panel is set as
        // the top, left side further down.
        splitPane.setBottomComponent(imgView);

        // --- 主界面 工具栏和代码编辑区
        final JPanel jtoolp = new JPanel(new BorderLayout());
        final JPanel jtoolpl = new JPanel(new GridLayout());
        final JPanel jtoolpr = new JPanel(new GridLayout());

        final JPanel jp = new JPanel(new BorderLayout());
        // A zero minimum size lets the divider collapse this panel completely, as the initial
        // divider location of 0 does.
        jp.setMinimumSize(new Dimension());

        final JToolBar toolBar = new JToolBar();

        jtoolp.add(jtoolpl, BorderLayout.WEST);
        jtoolp.add(jtoolpr, BorderLayout.EAST);

        toolBar.add(jtoolp);
        toolBar.setFloatable(false);

        JButton jbt = new JButton("", ICON_NEW);
        jbt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The new tab has no file path. saveDone marks the empty text as unchanged, so
                // Save starts disabled. The key listener goes to the selected editor, which is
                // taken to be the new tab.
                luaEditors.addTabEx(_1FCPUtils._LANG("Untitled"),(String) null).saveDone();
                luaEditors.getSelectedEditor().addKeyListener(editorKeyAdapter);
                // Repaint makes the toolbar buttons re-run their paint-time enabled checks.
                jtoolpl.repaint();
            }
        });
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFont(FONT_MONO_000_012);
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("CreateANewLuaScript"));

        jbt = new JButton("", ICON_OPEN);
        jbt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String path;
                try {
                    // Falls back to the working directory when the setting cannot be read.
                    path = _1FCPUtils.configOptString("Editor", "lastPath","./");
                } catch (IOException ee) {
                    ee.printStackTrace();
                    path = "./";
                }
                JFileChooser fc = new JFileChooser(path);
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fc.setFileFilter(new FileNameExtensionFilter("Lua Script(*.lua)", "lua"));
                fc.setMultiSelectionEnabled(false);
                fc.setAcceptAllFileFilterUsed(false);

                if (fc.showOpenDialog(mainWnd) == JFileChooser.APPROVE_OPTION) {
                    try {
                        // The chosen directory is stored as the start folder for the next open
                        // dialog.
                        _1FCPUtils.configSetString("Editor", "lastPath", fc.getCurrentDirectory().getPath());
                    } catch (IOException ee) { ee.printStackTrace(); }

                    File f = fc.getSelectedFile();
                    try {
                        FileInputStream fi = new FileInputStream(f);
                        // A file already open in a tab is skipped by absolute path. No new tab is
                        // made and currentScriptFile is not updated.
                        if(!luaEditors.isOpenedFileName(f.getAbsolutePath())){
                            String txt = _1FCPUtils.readInputStreamString(fi, "UTF-8");
                            _1FCPLuaEditor editor = luaEditors.addTabEx(f.getName(),f.getAbsolutePath());
                            luaEditors.getSelectedEditor().addKeyListener(editorKeyAdapter);
                            // Text is set and the caret reset before saveDone, so the loaded
                            // content does not count as an unsaved change.
                            editor.setText(txt);
                            editor.setCaretPosition(0);
                            editor.saveDone();

                            currentScriptFile = f;
                        }
                    } catch (FileNotFoundException ee) {
                        ee.printStackTrace();
                        dialogErr(String.format("No such file '%s'.",f.getAbsolutePath()));
                    } catch (IOException ee) {
                        ee.printStackTrace();
                        dialogErr(String.format("File '%s' open failed.",f.getAbsolutePath()));
                    }
                }
                jtoolpl.repaint();
            }
        });
        jbt.setFont(FONT_MONO_000_012);
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("OpenALuaScriptFile"));

        // Save chooser for Lua scripts; appends ".lua" when the chosen name has no extension.
        class JLuaFileSaver extends JFileChooser {

            class MyFileFilter extends FileFilter {

                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().endsWith(".lua"); }

                public String getDescription() {
                    return "XXT lua main script(*.lua)"; }
            }

            public JLuaFileSaver() {
                super();
                setFileFilter(new MyFileFilter());
            }

            @Override
            public void approveSelection() {
                File f = getSelectedFile();
                // An extension is added only when the name has no dot at all: "main" becomes
                // "main.lua", while "main.txt" and "my.script" are kept unchanged.
                if (f.getName().indexOf(".") < 0) {
                    f = new File(f.getAbsolutePath() + ".lua");
                    setSelectedFile(f);
                }
                super.approveSelection();
            }
        }

        jbt = new JButton("", ICON_SAVE) {
            @Override
            protected void paintComponent(Graphics g) {
                // The enabled state is recomputed on every paint: disabled with no tabs, enabled
                // only if the selected editor has unsaved changes. With tabs but no selected
                // editor, the previous state is kept.
                if(luaEditors.getTabCount() <= 0){
                    setEnabled(false);
                }else if(luaEditors.getSelectedEditor() != null){
                    if(luaEditors.getSelectedEditor().isChanged()){
                        setEnabled(true);
                    }else{
                        setEnabled(false);
                    }
                }
                super.paintComponent(g);
            }
        };
        jbt.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                _1FCPLuaEditor editor = luaEditors.getSelectedEditor();
                // The target is always taken from the selected editor. A tab with no file asks for
                // a path, and cancelling saves nothing.
                currentScriptFile = editor.getOpenedFile();
                if (currentScriptFile == null) {
                    JLuaFileSaver fc = new JLuaFileSaver();
                    if (fc.showSaveDialog(mainWnd) == JFileChooser.APPROVE_OPTION) {
                        currentScriptFile = fc.getSelectedFile();
                    } else return ;
                }
                try {
                    FileOutputStream fo = new FileOutputStream(currentScriptFile);
                    fo.write(editor.getText().getBytes("UTF-8"));
                    fo.close();
                    // The editor is bound to the file and marked saved only after the bytes are
                    // written and the stream is closed. The tab title and tooltip then show the
                    // new name and path.
                    editor.setOpenedFile(currentScriptFile);
                    editor.saveDone();
                    int selectedIndex = luaEditors.getSelectedIndex();
                    luaEditors.setTitleAt(selectedIndex , currentScriptFile.getName());
                    luaEditors.setToolTipTextAt(selectedIndex , currentScriptFile.getAbsolutePath());
                } catch (UnsupportedEncodingException ee) {
                    ee.printStackTrace();
                    // The numeric suffixes tell the three failure kinds apart in the message:
                    // encoding, file not found, other I/O.
                    dialogErr(_1FCPUtils._LANG("Unkown Error")+" #12201");
                } catch (FileNotFoundException ee) {
                    ee.printStackTrace();
                    dialogErr(_1FCPUtils._LANG("Unkown Error")+" #12204");
                } catch (IOException ee) {
                    ee.printStackTrace();
                    dialogErr(_1FCPUtils._LANG("Unkown Error")+" #12207");
                }
            }
        });
        jbt.setFont(FONT_MONO_000_012);
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        if (isMac) {
            jbt.setToolTipText("(Command + S)"+_1FCPUtils._LANG("SaveToLuaFile"));
        } else {
            jbt.setToolTipText("(Ctrl + S)"+_1FCPUtils._LANG("SaveToLuaFile"));
        }
        saveScriptButton = jbt;

        // The action for this button is attached later, together with the Ctrl/Command+F
        // keystroke.
        jbt = new JButton("", ICON_FIND){

            @Override
            protected void paintComponent(Graphics g) {
                if(luaEditors.getTabCount() <= 0){
                    setEnabled(false);
                }else {
                    setEnabled(true);
                }
                super.paintComponent(g);
            }
        };
        jbt.setFont(FONT_MONO_000_012);
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        if (isMac) {
            jbt.setToolTipText("(Command + F)"+_1FCPUtils._LANG("FindingText"));
        } else {
            jbt.setToolTipText("(Ctrl + F)"+_1FCPUtils._LANG("FindingText"));
        }
        findButton = jbt;

        jbt = new JButton("", ICON_REPLACE){
            @Override
            protected void paintComponent(Graphics g) {
                if(luaEditors.getTabCount() <= 0){
                    setEnabled(false);
                }else{
                    setEnabled(true);
                }
                super.paintComponent(g);
            }
        };
        jbt.setFont(FONT_MONO_000_012);
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        if (isMac) {
            jbt.setToolTipText("(Command + R)"+_1FCPUtils._LANG("ReplacingText"));
        } else {
            jbt.setToolTipText("(Ctrl + R)"+_1FCPUtils._LANG("ReplacingText"));
        }
        replaceButton = jbt;

        jbt = new JButton(new AbstractAction("", ICON_JUMP) {
            public void actionPerformed(ActionEvent e) {
                GoToDialog dialog = new GoToDialog(XXTColorPickerMainWnd.sharedWnd);
                // Limits input to the current editor's line count. The button is disabled when no
                // tab exists, so a selected editor is expected here.
                dialog.setMaxLineNumberAllowed(luaEditors.getSelectedEditor().getLineCount());
                dialog.setVisible(true);
                int line = dialog.getLineNumber();
                // Only positive line numbers move the caret. The dialog's numbers are 1-based,
                // hence line - 1 for the 0-based offset lookup.
                if (line > 0) {
                    try {
                        luaEditors.getSelectedEditor().setCaretPosition(luaEditors.getSelectedEditor().getLineStartOffset(line - 1));
                    } catch (BadLocationException ble) {
                        UIManager.getLookAndFeel().provideErrorFeedback(luaEditors.getSelectedEditor());
                        ble.printStackTrace();
                    }
                }
            }
        }){
            @Override
            protected void paintComponent(Graphics g) {
                if(luaEditors.getTabCount() <= 0){
                    setEnabled(false);
                }else{
                    setEnabled(true);
                }
                super.paintComponent(g);
            }
        };

        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        if (isMac) {
            jbt.setToolTipText("(Command + G)"+_1FCPUtils._LANG("GoToLine"));
        } else {
            jbt.setToolTipText("(Ctrl + G)"+_1FCPUtils._LANG("GoToLine"));
        }
        gotoButton = jbt;

        jbt = new JButton("", ICON_SYNCHECK){
            @Override
            protected void paintComponent(Graphics g) {
                if(luaEditors.getTabCount() <= 0){
                    setEnabled(false);
                }else{
                    setEnabled(true);
                }
                super.paintComponent(g);
            }
        };
        jbt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton runButton2162 = (JButton) e.getSource();
                // The check runs on a worker thread. The button is disabled here and re-enabled on
                // the event thread in finally, on every exit path.
                runButton2162.setEnabled(false);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TSCheckAuth()) // checkinfo
                                return;
                            String script = luaEditors.getSelectedEditor().getText();
                            Pair<Boolean, String> p = XXTSyntaxCheck(script);
                            if (!p.getLeft()) {
                                // A failed check with an empty message has no detail to print, so
                                // a generic dialog is shown instead.
                                if (p.getRight().equals("")) {
                                    dialogErrLater("Unkown error with syntaxcheck 1");
                                } else {
                                    print(String.format("✘:%s\n", p.getRight()));
                                }
                            } else {
                                print("✔\n");
                            }
                        } catch (Exception e) {
                            dialogErrLater("Unkown error with syntaxcheck 2");
                            e.printStackTrace();
                        } finally {
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    runButton2162.setEnabled(true);
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText("(Alt + C)"+_1FCPUtils._LANG("CheckTheSyntaxOfTheCode"));
        syntaxCheckButton = jbt;

        jbt = new JButton("", ICON_PLAY){
            @Override
            protected void paintComponent(Graphics g) {
                // Run is recomputed on every paint and stays disabled while a stop request is
                // pending.
                if(luaEditors.getTabCount()<=0 || stoping.get() ){
                    setEnabled(false);
                }else{
                    setEnabled(true);
                }
                super.paintComponent(g);
            }
        };
        jbt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton runButton2162 = (JButton) e.getSource();
                runButton2162.setEnabled(false);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TSCheckAuth()) // checkinfo
                                return;

                            String nloginjectstr = getNLogInjectionDefine();
                            // An empty injection string is treated as a connection failure. The
                            // dialog is shown with invokeAndWait, so it appears before the finally
                            // block re-enables Run. The thrown exception is only printed by the
                            // catch below.
                            if(nloginjectstr.equals("")) {
                                EventQueue.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogErr(_1FCPUtils._LANG("ConnectionError"));
                                    }
                                });
                                throw new Exception("'getNLogInjectionDefine' error.");
                            }

                            String fileName = "";
                            String script = luaEditors.getSelectedEditor().getText();
                            // Saved tabs run under their own file name. Unsaved tabs use the
                            // TempTestFileName setting, defaulting to
                            // XXTColorPicker-Temp-Test.lua.
                            if(luaEditors.getSelectedEditor().getOpenedFile() != null) {
                                fileName = luaEditors.getSelectedEditor().getOpenedFile().getName();
                            }else {
                                fileName = _1FCPUtils.configOptString("Editor", "TempTestFileName", "XXTColorPicker-Temp-Test.lua");
                            }

                            // The script is executed only if it passes the syntax check. Otherwise
                            // the error is printed, or a dialog is shown when the message is
                            // empty.
                            Pair<Boolean, String> p = XXTSyntaxCheck(script);
                            if (p.getLeft()) {

                                // An empty name can only come from an empty TempTestFileName
                                // setting. In that case the script body is sent inline after the
                                // injection prefix instead of being uploaded and loaded with
                                // dofile.
                                if(fileName.equals("")) {
                                    if (!SpawnScript((String.format("%s sys.msleep(1) %s", nloginjectstr, script).getBytes(StandardCharsets.UTF_8)))) {
                                        print(_1FCPUtils._LANG("UnableToRunScriptAgain")+"\n");
                                    }
                                }else {
                                    // The script is uploaded under fileName first, then started by
                                    // name. A failed upload shows a dialog and runs nothing.
                                    if(XXTUploadScript(fileName, script.getBytes(StandardCharsets.UTF_8))){
                                        // The file name is placed inside a double-quoted Lua
                                        // string, so each double quote is escaped first; for
                                        // example a"b.lua becomes a\"b.lua. XXT_HOME_PATH keeps
                                        // any value it already has and only falls back to the
                                        // fixed path when unset.
                                        if(!SpawnScript(String.format("%s sys.msleep(1) XXT_HOME_PATH = XXT_HOME_PATH or '/var/mobile/Media/1ferver' dofile(XXT_HOME_PATH..\"/lua/scripts/%s\")", nloginjectstr, fileName.replace("\"", "\\\"")).getBytes(StandardCharsets.UTF_8))){
                                            print(_1FCPUtils._LANG("UnableToRunScriptAgain")+"\n");
                                        }
                                    }else {
                                        dialogErrLater(_1FCPUtils._LANG("FileUploadFailure"));
                                    }
                                }

                            } else if (p.getRight().equals("")) {
                                dialogErrLater("Unkown error with syntaxcheck 3");
                            } else {
                                print(String.format("✘:%s\n", p.getRight()));
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }finally {
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    runButton2162.setEnabled(true);
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText("(Alt + R)"+_1FCPUtils._LANG("RunningTheCodeOnTheDevice"));
        runLuaButton = jbt;

        jbt = new JButton("", ICON_STOP);
        jbt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton stopButton2221 = (JButton) e.getSource();
                stopButton2221.setEnabled(false);

                // stoping is set before the request so that Run's paintComponent keeps it disabled
                // on repaints until the stop result is known.
                stoping.set(true);
                runLuaButton.setEnabled(false);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String s = TSRunCmd("stopLua", null, new byte[0]).getRight();
                            // Any reply other than "ok" counts as rejected, and both buttons and
                            // the stoping flag are restored at once.
                            if (!s.equals("ok")) {
                                print(_1FCPUtils._LANG("TheRequestWasRejectedThereMayBeNoScriptRunningOnTheDevice")+"\n");
                                EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopButton2221.setEnabled(true);
                                        runLuaButton.setEnabled(true);
                                        stoping.set(false);
                                    }
                                });
                            } else {
                                // When the device answers "ok", Stop and Run are re-enabled only
                                // 400 ms later, always on the event thread. stoping is cleared in
                                // that same step.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(400);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stopButton2221.setEnabled(true);
                                                    runLuaButton.setEnabled(true);
                                                    stoping.set(false);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        } catch (Exception e) {
                            // On any exception the same restore runs, so the stoping flag is never
                            // left set by this thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    stopButton2221.setEnabled(true);
                                    runLuaButton.setEnabled(true);
                                    stoping.set(false);
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText("(Alt + S)"+_1FCPUtils._LANG("StopsRunningCodeOnTheDevice"));
        stopLuaButton = jbt;

        // Save chooser for encrypted scripts; appends ".xxt" when the chosen name has no extension.
        class JXXTFileSaver extends JFileChooser {

            class MyFileFilter extends FileFilter {

                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().endsWith(".xxt"); }

                public String getDescription() {
                    return "XXT encrypted script(*.xxt)"; }
            }

            public JXXTFileSaver() {
                super();
                setFileFilter(new MyFileFilter());
            }

            @Override
            public void approveSelection() {
                File f = getSelectedFile();
                // Same rule as the Lua saver: only names without any dot get ".xxt", so "out"
                // becomes "out.xxt".
                if (f.getName().indexOf(".") < 0) {
                    f = new File(f.getAbsolutePath() + ".xxt");
                    setSelectedFile(f);
                }
                super.approveSelection();
            }
        }

        jbt = new JButton("", ICON_DATAENC){
            @Override
            protected void paintComponent(Graphics g) {
                // The enabled state is recomputed on every paint. Encryption stays off while a
                // request is in flight or no tab exists.
                if(luaEditors.getTabCount() <= 0 || encripting.get()){
                    setEnabled(false);
                }else{
                    setEnabled(true);
                }
                super.paintComponent(g);
            }
        };
        jbt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton runButton2162 = (JButton) e.getSource();
                runButton2162.setEnabled(false);
                encripting.set(true);
                // File name and text are read on the event thread before the worker starts. The
                // worker encrypts this snapshot, not later edits.
                String filename = luaEditors.getSelectedEditor().getAbsolutePath();
                String script = luaEditors.getSelectedEditor().getText();
                Thread t = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {

                            // Whitespace-only scripts are rejected before any encryption request
                            // is made.
                            if( script.trim().equals("") ){
                                dialogErrLater(_1FCPUtils._LANG("TheContentOfTheScriptToBeEncryptedCannotBeEmpty"));
                                return ;
                            }

                            byte[] encript = XXTEncript(script);
                            // A null result ends the run without a message here. The finally block
                            // still clears encripting.
                            if( encript == null ){
                                return ;
                            }

                            // invokeAndWait runs the file chooser and the write on the event
                            // thread. The worker blocks until the file is written or the dialog is
                            // cancelled.
                            EventQueue.invokeAndWait(new Runnable(){
                                @Override
                                public void run() {
                                    File f = null;
                                    // Only an editor whose path equals the localized Untitled
                                    // title gets a save dialog. Other paths are written next to
                                    // the source without asking, overwriting any existing file.
                                    if (!filename.equals(_1FCPUtils._LANG("Untitled"))) {
                                        String baseName = null;
                                        // The ".lua" ending is swapped for ".xxt": /a/main.lua
                                        // gives /a/main.xxt, /a/main gives /a/main.xxt. A bare
                                        // ".lua" is only 4 characters long, so it is not stripped
                                        // and gives .lua.xxt.
                                        if (filename.length() > 4 && filename.endsWith(".lua")) {
                                            baseName = filename.substring(0, filename.length() - 4);
                                        } else {
                                            baseName = filename;
                                        }
                                        f = new File(baseName + ".xxt");
                                    }else {
                                        JXXTFileSaver fc = new JXXTFileSaver();
                                        // Cancelling leaves f null, so nothing is written and no
                                        // message is printed.
                                        if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                                            f = fc.getSelectedFile();
                                        }
                                    }

                                    if (f != null) {
                                        try {
                                            FileOutputStream fo = new FileOutputStream(f);
                                            fo.write( encript );
                                            fo.close();
                                            print( String.format(_1FCPUtils._LANG("EncryptionSuccessfulfileSavedToXXX")+"\n",f.getAbsolutePath()) );
                                        } catch ( IOException ee ) {
                                            XXTColorPickerMainWnd.dialogErr(_1FCPUtils._LANG("UnableToWriteEncryptedDataToFile"));
                                        }
                                    }
                                }
                            });
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            print( e.getMessage()+"\n" );
                            dialogErrLater( e.getMessage() );
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            print( e.getMessage()+"\n" );
                            dialogErrLater( e.getMessage() );
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            print( e.getMessage()+"\n" );
                            dialogErrLater( e.getMessage() );
                        } finally {
                            // Runs on every exit path, including the early returns. It restores
                            // the button and clears encripting, which the paint override checks.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    runButton2162.setEnabled(true);
                                    encripting.set(false);
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("UseXXTouchOnTheDeviceToEncryptTheScript"));

        jbt = new JButton(new AbstractAction("", UIManager.getIcon("InternalFrame.minimizeIcon")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                /* .. do nothing ... */
            }
        });

        // Double-clicking the divider toggles the split orientation.
        ((BasicSplitPaneUI) splitPane.getUI()).getDivider().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() >= 2) {
                    if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
                    } else {
                        splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
                    }
                }
            }
        });

        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(18, 22)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);

        jbt = new JButton("", UIManager.getIcon("InternalFrame.maximizeIcon"));
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(18, 22)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);

        // 工具栏放在panel上
        jp.add(toolBar, BorderLayout.NORTH);

        DropTargetAdapter dta = fileDropTargetAdapter;
        // One adapter serves the tab pane and, through the callback, every editor added later, so
        // new tabs accept drops too.
        new DropTarget(luaEditors, DnDConstants.ACTION_LINK, dta);
        luaEditors.setAddTabCallback(new Function1<_1FCPLuaEditor, Unit>() {
            @Override
            public Unit invoke(_1FCPLuaEditor editor) {
                new DropTarget(editor, DnDConstants.ACTION_LINK, dta);
                return null;
            }
        });

        luaEditors.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Repaints two container levels above the tab pane on every tab change. This
                // requires the pane to stay nested at least two levels deep, since getParent would
                // otherwise return null.
                luaEditors.getParent().getParent().repaint();
            }
        });

        CollapsibleSectionPanel csp = new CollapsibleSectionPanel();
        // Find and replace toolbars share the dialog's search context, so search settings are
        // common to both.
        FindDialog findDialog = new FindDialog(mainWnd,luaEditors);
        FindToolBar findToolBar = new FindToolBar(luaEditors);
        findToolBar.setSearchContext(findDialog.getSearchContext());
        ReplaceToolBar replaceToolBar = new ReplaceToolBar(luaEditors);
        replaceToolBar.setSearchContext(findDialog.getSearchContext());
        csp.add(luaEditors);
        // The menu shortcut mask is Command on macOS and Ctrl elsewhere, matching the tooltips
        // chosen by isMac.
        int ctrl = getToolkit().getMenuShortcutKeyMask();
        //
        // Add a couple of accelerators to reveal the find/replace panels.
        //
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, ctrl);
        // The same action serves the keystroke and the toolbar button. findButton and
        // replaceButton must already be assigned above this point.
        Action a = csp.addBottomComponent(ks, findToolBar);
        findButton.addActionListener(a);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_R, ctrl);
        a = csp.addBottomComponent(ks, replaceToolBar);
        replaceButton.addActionListener(a);
        jp.add(csp);

        splitPane.setOneTouchExpandable(true);
        // Zero minimum size on the image view lets the divider move all the way to either edge.
        splitPane.getBottomComponent().setMinimumSize(new Dimension());
        splitPane.setTopComponent(jp);
        // Weight 0 gives all extra width to the image view. Location 0 starts with the editor
        // panel collapsed.
        splitPane.setResizeWeight(0.00D);
        splitPane.setDividerLocation(0.00D);
        return splitPane;
    }
}
