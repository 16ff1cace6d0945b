package com.pelsavex;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.util.SystemInfo;
import com.intellij.util.ui.JBDimension;
import com.sun.net.httpserver.HttpServer;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import org.fife.ui.rsyntaxtextarea.folding.FoldParserManager;

public class XXTColorPickerMainWnd extends javax.swing.JFrame {

public static XXTColorPickerMainWnd sharedWnd;
private JPanel mp = new JPanel(new BorderLayout());
private ArrayList<JSplitPane> mainSplitPanes = new ArrayList<>();
XXTColorPickerMainWnd mainWnd;
private _1FCPDeviceFinder deviceFinder;
private HttpServer logServer = null;
private static HttpServer singletonServer = null;
private String shotSavePath;
private String certPath;
private boolean shotNeedSave;
private int shotOrien;
private double defaultImageScale = 1.0;
private final _1FCPTabbedLuaEditorPane luaEditors = new _1FCPTabbedLuaEditorPane();

/**
 * All sizes go through JBUI.scale so they grow with the display scale factor.
 */
private final static int RIGHT_PANEL_WIDTH = XXTColorPickerMainWnd.ZOOM_SIDE_LEN + com.intellij.util.ui.JBUI.scale(80);
private final static int MAIN_FORM_START_WIDTH = com.intellij.util.ui.JBUI.scale(510) + RIGHT_PANEL_WIDTH;
private final static int MAIN_FORM_START_HEIGHT = com.intellij.util.ui.JBUI.scale(750);

private void init() {
    FoldParserManager.get().addFoldParserMapping("text/lua", new LuaFoldParser());

    initColorRegisters();

    createDropFileAdapter();

    if (isSupportMetalLookFeel()) {
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
    }

    setContentPane(mp);

    mp.add(createTopBar(), BorderLayout.NORTH);

    JSplitPaneEx leftPane = new JSplitPaneEx();
    // Each pane's position in mainSplitPanes is its settings key: pane_0 is this vertical pane and
    // pane_1 the horizontal one. Changing the add order swaps the saved values.
    mainSplitPanes.add(leftPane);

    leftPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    leftPane.setResizeWeight(1);
    leftPane.setOneTouchExpandable(false);
    leftPane.setContinuousLayout(true);
    leftPane.setDividerSize(10);

    JSplitPaneEx leftSplitPane = leftPane;

    ((BasicSplitPaneUI) leftSplitPane.getUI()).getDivider()
            .addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() >= 2) {
                        // A double-click toggles the bottom pane. It contracts when the divider is
                        // more than 20 scaled px above the bottom, and expands otherwise.
                        if (leftSplitPane.getDividerLocation() < leftSplitPane.getSize().height - com.intellij.util.ui.JBUI.scale(20)) {
                            leftSplitPane.contract();
                        } else {
                            leftSplitPane.expand();
                        }
                    }
                }
            });

    leftPane.setTopComponent(createCenterPanel());
    leftPane.setBottomComponent(createBottomPane());

    JSplitPaneEx jmp = new JSplitPaneEx();
    mainSplitPanes.add(jmp);

    jmp.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    jmp.setResizeWeight(1);
    jmp.setContinuousLayout(true);
    jmp.setLeftComponent(leftPane);
    jmp.setRightComponent(createRightPanel());
    jmp.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            JSplitPane splitPane = (JSplitPane) evt.getSource();
            // When the divider is more than 20 px left of the right edge, and the pane is more
            // than RIGHT_PANEL_WIDTH + 20 wide, the divider snaps so the right panel keeps its
            // width. For example, with width 1000, RIGHT_PANEL_WIDTH 300 and scale 1, the divider
            // goes to 718.
            if (splitPane.getDividerLocation() < splitPane.getSize().width - 20 && 20 < splitPane.getSize().width - RIGHT_PANEL_WIDTH) {
                splitPane.setDividerLocation(splitPane.getSize().width - RIGHT_PANEL_WIDTH + com.intellij.util.ui.JBUI.scale(18));
                mp.updateUI();
            }
        }
    });

    JSplitPane mainSplitPane = jmp;

    ((BasicSplitPaneUI) mainSplitPane.getUI()).getDivider()
            .addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() >= 2) {
                        if (mainSplitPane.getDividerLocation() < mainSplitPane.getSize().width - com.intellij.util.ui.JBUI.scale(20)) {
                            // The right component's minimum size is cleared first so it cannot
                            // hold the divider back from the far right edge.
                            mainSplitPane.getRightComponent().setMinimumSize(new Dimension());
                            mainSplitPane.setDividerLocation(1.0);
                        } else {
                            mainSplitPane.setDividerLocation(mainSplitPane.getSize().width - RIGHT_PANEL_WIDTH + com.intellij.util.ui.JBUI.scale(18));
                            mp.updateUI();
                        }
                    }
                }
            });

    jmp.setExpandDirection(false);
    mp.add(jmp, BorderLayout.CENTER);

    JPanel jp = new JPanel();
    jp.setPreferredSize(JBDimension.create(new Dimension()));
    mp.add(jp, BorderLayout.WEST);

    jp = new JPanel();
    jp.setPreferredSize(JBDimension.create(new Dimension()));
    mp.add(jp, BorderLayout.EAST);

    try {
        initTheLuaState();
    } catch (Exception e) {
        // If the Lua state fails to load, the error is shown, Options/UsingJC is cleared and the
        // process exits. A failure writing that flag is ignored so the exit still happens.
        dialogErr("File 'scripts/main.lua' loading failed.\n" + e.getLocalizedMessage());
        try {
            _1FCPUtils.configSetBoolean("Options", "UsingJC", false);
        } catch (
                Exception ignored) {
        }
        System.exit(0);
    }

    createLogServer();

    createDeviceFinder();

    // Closing is handled entirely by the windowClosing listener below, so open tabs can veto it.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
            { // try close all
                // Tabs are closed from the last one down. If a close leaves the count unchanged,
                // that tab refused to close, so the loop stops rather than retrying it.
                int orgCount = luaEditors.getTabCount();
                for (int i = orgCount - 1; i > -1; --i) {
                    luaEditors.closeTabAt(i);
                    if (orgCount == luaEditors.getTabCount()) break;

                    orgCount = luaEditors.getTabCount();
                }
            }

            // Any tab still open cancels the whole shutdown. Settings are not saved and the
            // servers keep running.
            if (luaEditors.getTabCount() > 0) {
                return;
            }

            saveSettings();

            logServer.stop(0);
            deviceFinder.stop();
            singletonServer.stop(0);
            dispose();
        }

        @Override
        public void windowClosed(WindowEvent e) {
            // The process ends only once dispose has actually closed the window.
            System.exit(0);
        }
    });

    setResizable(true);
    setVisible(true);

    // This must run after both split panes are registered, because it restores their dividers by
    // index.
    loadSettings();

    for (String fileName : runArgs) {
        openFile(new File(fileName));
    }

    // Briefly turning on always-on-top raises the window above others, then the normal stacking is
    // restored.
    setAlwaysOnTop(true);
    toFront();
    requestFocus();
    setAlwaysOnTop(false);

    try {
        hideSplash();
    } catch (Exception ignored) {
    }
}

private void saveSettings() {
    try {
        int windowState = getExtendedState();
        {
            // The maximized flag is saved and the frame is set back to normal before its location
            // and size are read.
            if ((windowState & MAXIMIZED_BOTH) != 0) {
                _1FCPUtils.configSetBoolean("Screen", "max", true);
                setExtendedState(Frame.NORMAL);
            } else {
                _1FCPUtils.configSetBoolean("Screen", "max", false);
            }
        }
        {
            Point loc = getLocation();
            _1FCPUtils.configSetInteger("Screen", "left", loc.x);
            _1FCPUtils.configSetInteger("Screen", "top", loc.y);
        }
        {
            _1FCPUtils.configSetInteger("Screen", "width", getWidth());
            _1FCPUtils.configSetInteger("Screen", "height", getHeight());
        }
        for (int i = 0; i < mainSplitPanes.size(); i++) {
            JSplitPane jsp = mainSplitPanes.get(i);
            _1FCPUtils.configSetInteger("SplitPanes", String.format("pane_%d_orien", i), jsp.getOrientation());
            _1FCPUtils.configSetInteger("SplitPanes", String.format("pane_%d_divider", i), jsp.getDividerLocation());
        }
    } catch (IOException e) {
        e.printStackTrace();
    }
}

private void loadSettings() {

    try {
        // Each screenshot, cert and zoom setting falls back to its own default, so one unreadable
        // value does not reset the others.
        shotOrien = _1FCPUtils.configOptInteger("Screenshots", "orien", 0);
    } catch (IOException e) {
        shotOrien = 0;
    }
    try {
        shotNeedSave = _1FCPUtils.configOptBoolean("Screenshots", "needSave", false);
    } catch (IOException e) {
        shotNeedSave = false;
    }
    try {
        shotSavePath = _1FCPUtils.configOptString("Screenshots", "savePath", "./");
    } catch (IOException e) {
        shotSavePath = "./";
    }
    try {
        certPath = _1FCPUtils.configOptString("Cert", "path", "./cert/");
    } catch (IOException e) {
        certPath = "./cert/";
    }
    try {
        defaultImageScale = normalizeDefaultImageScale(_1FCPUtils.configOptDouble("Images", "defaultZoom", 1.0));
    } catch (IOException e) {
        defaultImageScale = normalizeDefaultImageScale(1.0);
    }

    try {
        {
            int width = _1FCPUtils.configOptInteger("Screen", "width", MAIN_FORM_START_WIDTH);
            int height = _1FCPUtils.configOptInteger("Screen", "height", MAIN_FORM_START_HEIGHT);
            setSize(width, height);

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int w = screenSize.width;
            int h = screenSize.height;

            // The default position centers the window. For example, a 900x750 window on a
            // 1920x1080 screen starts at (510, 165).
            int defaultLeft = w / 2 - width / 2;
            int defaultTop = h / 2 - height / 2;
            int left = _1FCPUtils.configOptInteger("Screen", "left", defaultLeft);
            int top = _1FCPUtils.configOptInteger("Screen", "top", defaultTop);
            setLocation(left, top);
            boolean max = _1FCPUtils.configOptBoolean("Screen", "max", false);
            if (max) {
                setExtendedState(Frame.MAXIMIZED_BOTH);
            }
        }
    } catch (IOException e) {
        e.printStackTrace();
        {
            setSize(MAIN_FORM_START_WIDTH, MAIN_FORM_START_HEIGHT);
            setLocationRelativeTo(null);
        }
    }

    try {
        for (int i = 0; i < mainSplitPanes.size(); i++) {
            JSplitPane jsp = mainSplitPanes.get(i);
            int orientation = _1FCPUtils.configOptInteger("SplitPanes", String.format("pane_%d_orien", i), jsp.getOrientation());
            // Saved orientations are clamped. 1 and above become HORIZONTAL_SPLIT, and anything
            // lower becomes VERTICAL_SPLIT (0).
            if (orientation >= JSplitPane.HORIZONTAL_SPLIT) {
                jsp.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            } else {
                jsp.setOrientation(JSplitPane.VERTICAL_SPLIT);
            }
            jsp.setDividerLocation(_1FCPUtils.configOptInteger("SplitPanes", String.format("pane_%d_divider", i), jsp.getDividerLocation()));
        }
    } catch (IOException e) {
        e.printStackTrace();
    }
}

private static Icon defaultIcon(String filename, Icon defaultIcon) {
    try {
        return _1FCPUtils.loadIcon(filename);
    } catch (IOException e) {
        return defaultIcon;
    }
}

private static Icon defaultIcon(String filename, int width, int height, int type, Icon defaultIcon) {
    try {
        return _1FCPUtils.loadIcon(filename, width, height, type);
    } catch (IOException e) {
        return defaultIcon;
    }
}

private static Icon defaultIcon(String filename, int width, int height, Icon defaultIcon) {
    return defaultIcon(filename, width, height, Image.SCALE_SMOOTH, defaultIcon);
}

public void dispatchCloseWindowEvent() {
    XXTColorPickerMainWnd wnd = this;
    EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
            // Posts a WINDOW_CLOSING event instead of disposing directly, so a programmatic close
            // goes through the same tab checks as the title bar button.
            wnd.dispatchEvent(new WindowEvent(wnd, WindowEvent.WINDOW_CLOSING));
        }
    });
}

public XXTColorPickerMainWnd() throws HeadlessException {

    this.mainWnd = this;
    sharedWnd = this;
    // With macOS full-window content the title bar is transparent, so no title or icon is set.
    if (isMac() && SystemInfo.isMacFullWindowContentSupported) {
        getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
        getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
    } else {
        setTitle("XXTColorPicker 1.0.35");
        try {
            Image image = ImageIO.read(getClass().getResource("/com/pelsavex/A32.png"));
            setIconImage(image);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    // The UI is built later on the event dispatch thread. The constructor returns before any
    // component exists.
    EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
            init();
        }
    });

}

static private boolean isSupportMetalLookFeel = false;
static private boolean isMac = false;

public static boolean isSupportMetalLookFeel() { return isSupportMetalLookFeel; }
public static boolean isMac() { return isMac; }
public static String lafColor = "system";

public static String[] runArgs;

public static void main(String[] args) throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException, NoSuchFieldException {
    runArgs = args;

    registerSingletonServer();

    for (String arg : args) {
        System.out.println(arg);
    }

    String osname = System.getProperties().getProperty("os.name");

    // macOS is detected only by the os.name prefix, in either letter case.
    isMac = osname.startsWith("Mac") || osname.startsWith("mac");

    if (isMac) {
        System.setProperty("apple.awt.application.name", "XXTColorPicker");
        System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua");
        System.setProperty("sun.java2d.metal", "true");
    }

    // These are the defaults. The flat branches below overwrite them.
    System.setProperty("xxtcolorpicker.laf.type", "system");
    System.setProperty("xxtcolorpicker.laf.color", "light");

    try {
        // If laf/color is missing it defaults to dark. Any value other than dark or light uses the
        // system look and feel and is treated as light.
        lafColor = _1FCPUtils.configOptString("laf", "color", "dark");

        if ("dark".equals(lafColor)) {
            System.setProperty("xxtcolorpicker.laf.type", "flat");
            System.setProperty("xxtcolorpicker.laf.color", "dark");
            if (isMac) {
                System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua");
            }
            FlatDarculaLaf.setup();
            FlatDarculaLaf laf = new FlatDarculaLaf();
            UIManager.setLookAndFeel(laf);
            init_ICON(lafColor);
        } else if ("light".equals(lafColor)) {
            System.setProperty("xxtcolorpicker.laf.type", "flat");
            System.setProperty("xxtcolorpicker.laf.color", "light");
            if (isMac) {
                System.setProperty("apple.awt.application.appearance", "NSAppearanceNameAqua");
            }
            FlatIntelliJLaf.setup();
            FlatIntelliJLaf laf = new FlatIntelliJLaf();
            UIManager.setLookAndFeel(laf);
            init_ICON(lafColor);
        } else {
            lafColor = "light";
            if (isMac) {
                System.setProperty("apple.awt.application.appearance", "NSAppearanceNameAqua");
            }
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            init_ICON(lafColor);
        }
        isSupportMetalLookFeel = false;
    } catch (Exception e) {
        // If setting the look and feel throws, Metal is used and isSupportMetalLookFeel is set.
        // init then draws the frame decorations through the root pane.
        lafColor = "light";
        UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        init_ICON(lafColor);
        isSupportMetalLookFeel = true;
        //noinspection CallToPrintStackTrace
        e.printStackTrace();
    }

    // The window is created only after the look and feel is installed, so its components pick it
    // up.
    new XXTColorPickerMainWnd();
}

}
