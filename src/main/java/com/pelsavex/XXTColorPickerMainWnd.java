package com.pelsavex;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.sun.net.httpserver.HttpServer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DropTargetAdapter;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.ScriptEngine;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalIconFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.ReadOnly;
import org.luaj.vm2.Globals;

@SuppressWarnings("WeakerAccess")
public class XXTColorPickerMainWnd extends JFrame {

    /**
     * Ten labels, one for each of the ten color registers. The tenth reads 〇 rather than a circled
     * ten.
     */
    private static final String[] MARK_SWITCHER_TEXT = new String[]{"①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨", "〇"};
    private static final String _VERSION = "1.0.35";
    private static final String copyRightInfo = "XXTColorPicker " + _VERSION + "\nCopyright 2016-2025 All " +
            "Right Reserved exampledev";

    private static final Font FONT_SANSSERIF_000_014 = JBFont.create(new Font("SansSerif", Font.PLAIN, 14));

    private static final Color COLOR_ZOOM_OUT_EDGE = new Color(0x100469, false);
    private static final Color COLOR_AS_HANDLE_FILL = new Color(0xe35f4a, false);
    private static final Color COLOR_AS_HANDLE_STROKE = Color.WHITE;
    private static final Color COLOR_XC_HANDLE_FILL = new Color(0x1e1e1e, false);
    private static final Color COLOR_XC_HANDLE_STROKE = new Color(0xffeb3b, false);

    /**
     * These are raw pixels and are not passed through JBUI.scale, unlike the zoom sizes.
     */
    private static final int RESIZE_HANDLE_SIZE = 10;
    private static final int RESIZE_HIT_PADDING = 4;

    private static final int ZOOM_IMAGE_HALF_SIDE_PIXEL = 11;
    private static final int ZOOM_CELL_SIZE = JBUI.scale(11);
    /**
     * The zoom view is 2 * 11 + 1 = 23 cells per side, so the picked pixel sits in the middle cell
     * with 11 neighbours on each side. At scale 1 a cell is 11 px, the side is 253 px and the half
     * side is 126 px.
     */
    private static final int ZOOM_SIDE_LEN = ZOOM_CELL_SIZE * ZOOM_IMAGE_HALF_SIDE_PIXEL * 2 + ZOOM_CELL_SIZE;
    private static final int ZOOM_HALF_SIDE_LEN = ZOOM_SIDE_LEN / 2;

    @SuppressWarnings("PointlessArithmeticExpression")
    private static final int ZIHSPIX___ = (ZOOM_IMAGE_HALF_SIDE_PIXEL);
    private static final int ZIHSPIX_M1 = (ZOOM_IMAGE_HALF_SIDE_PIXEL - 1);
    private static final int ZIHSPIX_P1 = (ZOOM_IMAGE_HALF_SIDE_PIXEL + 1);
    private static final int ZIHSPIX_P2 = (ZOOM_IMAGE_HALF_SIDE_PIXEL + 2);

    /**
     * At scale 1 these come to 121, 110, 132 and 143. With 11 cells to the left of the middle one,
     * 121 to 132 spans the middle cell.
     */
    private static final int ZIHSPIX____X_ZCS = (ZIHSPIX___ * ZOOM_CELL_SIZE);
    private static final int ZIHSPIX_M1_X_ZCS = (ZIHSPIX_M1 * ZOOM_CELL_SIZE);
    private static final int ZIHSPIX_P1_X_ZCS = (ZIHSPIX_P1 * ZOOM_CELL_SIZE);
    private static final int ZIHSPIX_P2_X_ZCS = (ZIHSPIX_P2 * ZOOM_CELL_SIZE);

    /**
     * The cross is symmetric about the centre. At scale 1 it starts at 126 - 3 = 123 and ends at
     * 253 - 123 = 130.
     */
    private static final int CROSS_START_POS = (ZOOM_SIDE_LEN / 2 - JBUI.scale(3));
    private static final int CROSS_END_POS = (ZOOM_SIDE_LEN - (ZOOM_SIDE_LEN / 2 - JBUI.scale(3)));

    private static final int RIGHT_PANEL_WIDTH = ZOOM_SIDE_LEN + JBUI.scale(80);
    /**
     * At scale 1 the right panel is 253 + 80 = 333 px wide, so the window starts 510 + 333 = 843
     * px wide.
     */
    private static final int MAIN_FORM_START_WIDTH = JBUI.scale(510) + RIGHT_PANEL_WIDTH;
    private static final int MAIN_FORM_START_HEIGHT = JBUI.scale(750);

    /**
     * These sizes are raw pixels as well, with no JBUI scaling.
     */
    private static final int TOOL_BTN_WIDTH = 40;
    private static final int TOOL_BTN_HEIGHT = 30;
    private static final int LMENU_BTN_WIDTH = 100;
    private static final int RMENU_BTN_WIDTH = 103;
    private static final int MENU_BTN_HEIGHT = 30;

    /**
     * Ascending from 0.1 to 20, with 1 included for display at the image's own size.
     */
    private static final double[] DEFAULT_IMAGE_ZOOM_LEVELS = new double[]{
            0.1, 0.125, 0.25, 0.5, 0.75, 1,
            1.5, 2, 3, 4, 6, 8, 10, 12, 16, 20
    };

    private static Icon ICON_DATAENC;
    private static Icon ICON_SYNCHECK;
    private static Icon ICON_FIND;
    private static Icon ICON_REPLACE;
    private static Icon ICON_JUMP;
    private static Icon ICON_PLAY;
    private static Icon ICON_SAVE;
    private static Icon ICON_OPEN;
    private static Icon ICON_STOP;
    private static Icon ICON_NEW;
    private static Icon ICON_TURN_LEFT;
    private static Icon ICON_TURN_RIGHT;
    private static Icon ICON_ZOOM_IN;
    private static Icon ICON_ZOOM_OUT;
    private static Icon ICON_ONE_TO_ONE;
    private static Icon ICON_SETTINGS;
    private static Icon ICON_DEVICE;
    private static Icon ICON_SCREENSHOT;

    /**
     * Its native library must be loaded before this is called, or the call throws
     * UnsatisfiedLinkError.
     */
    public native void hideSplash();

    /**
     * Only "dark" selects the gray set; any other value, null included, keeps black. The ICON_
     * fields stay null until this has run.
     */
    private static void init_ICON(String lafColor) {
        String iconColor = "black";
        if ("dark".equals(lafColor)) {
            iconColor = "gray";
        }

        ICON_DATAENC = defaultIcon("/com/pelsavex/" + iconColor + "/icon_encript_512px.png", 18, 18,
                UIManager.getIcon("CheckBoxMenuItem.checkIcon"));
        ICON_SYNCHECK = defaultIcon("/com/pelsavex/" + iconColor + "/icon_syncheck_512px.png", 18, 18,
                UIManager.getIcon("CheckBoxMenuItem.checkIcon"));
        ICON_FIND = defaultIcon("/com/pelsavex/" + iconColor + "/icon_search_512px.png", 18, 18,
                UIManager.getIcon("CheckBoxMenuItem.checkIcon"));
        ICON_REPLACE = defaultIcon("/com/pelsavex/" + iconColor + "/icon_replace_512px.png", 18, 18,
                UIManager.getIcon("CheckBoxMenuItem.checkIcon"));
        ICON_JUMP = defaultIcon("/com/pelsavex/" + iconColor + "/icon_jump_512px.png", 19, 19,
                UIManager.getIcon("CheckBoxMenuItem.checkIcon"));
        ICON_PLAY = defaultIcon("/com/pelsavex/" + iconColor + "/icon_play_512px.png", 18, 18,
                MetalIconFactory.getVerticalSliderThumbIcon());
        ICON_SAVE = defaultIcon("/com/pelsavex/" + iconColor + "/icon_save_512px.png", 18, 18,
                UIManager.getIcon("FileView.floppyDriveIcon"));
        ICON_OPEN = defaultIcon("/com/pelsavex/" + iconColor + "/icon_open_512px.png", 18, 18,
                UIManager.getIcon("FileView.directoryIcon"));
        ICON_STOP = defaultIcon("/com/pelsavex/" + iconColor + "/icon_stop_512px.png", 18, 18,
                UIManager.getIcon("InternalFrame.closeIcon"));
        ICON_NEW = defaultIcon("/com/pelsavex/" + iconColor + "/icon_new_512px.png", 19, 19,
                UIManager.getIcon("FileView.fileIcon"));
        ICON_TURN_LEFT = defaultIcon("/com/pelsavex/" + iconColor + "/icon_rotate_left_512px.png", 18, 18, null);
        ICON_TURN_RIGHT = defaultIcon("/com/pelsavex/" + iconColor + "/icon_rotate_right_512px.png", 18, 18, null);
        ICON_ZOOM_IN = defaultIcon("/com/pelsavex/" + iconColor + "/icon_zoom_in_512px.png", 20, 20, null);
        ICON_ZOOM_OUT = defaultIcon("/com/pelsavex/" + iconColor + "/icon_zoom_out_512px.png", 20, 20, null);
        ICON_ONE_TO_ONE = defaultIcon("/com/pelsavex/" + iconColor + "/icon_one_to_one_512px.png", 22, 22, null);
        ICON_SETTINGS = defaultIcon("/com/pelsavex/" + iconColor + "/icon_settings_512px.png", 18, 18, null);
        ICON_DEVICE = defaultIcon("/com/pelsavex/" + iconColor + "/icon_device_512px.png", 18, 17, null);
        ICON_SCREENSHOT = defaultIcon("/com/pelsavex/" + iconColor + "/icon_screenshot_512px.png", 20, 20, null);
    }

    public static XXTColorPickerMainWnd sharedWnd;
    public boolean ignoresNextMouseMove = false;
    private JPanel mp = new JPanel(new BorderLayout());
    private JMenu fileMenu = new JMenu("File");
    private JMenuBar menuBar = new JMenuBar();
    private File selectedFile;
    private JButton bottomTips;
    private JLabel imageStatusLeftTips = new JLabel();
    private JLabel imageStatusRightTips = new JLabel();
    private RSyntaxTextArea logEditor = new RSyntaxTextArea();
    private Vector<File> openedLuaFiles = new Vector<File>();
    private ZoomImagePanel zoomPanel = new ZoomImagePanel();
    private ScriptEngine jsEngine;
    private PosColor currentMousePos = new PosColor(0, 0, 0);
    private boolean isGridOn = true;
    private JTextArea zoomInfoTextArea = new JTextArea();
    private JButton makeScriptsButton;
    private JButton confCFButton;
    private File currentScriptFile;
    private DropTargetAdapter fileDropTargetAdapter;
    private JButton[] clearButtons = new JButton[11];
    private JToggleButton[] markButtons = new JToggleButton[11];
    private JTextField[] textFields = new JTextField[10];
    private JLabel[] colorLabels = new JLabel[10];
    private PosColor[] colorRegisters = new PosColor[10];
    private ArrayList<JSplitPane> mainSplitPanes = new ArrayList<JSplitPane>();
    private JTable resultsTable;
    private JTable extraPosColorsTable;
    private Vector<PosColor> extraColorRegisters = new Vector<PosColor>();
    private Vector<String> extraColorRegistersString = new Vector<String>();
    private JComboBox customFormatChooser = new JComboBox();
    private Font FONT_MONO_000_012 = JBFont.create(new Font("Monospaced", Font.PLAIN, 12));
    private Font FONT_MONO_000_010 = JBFont.create(new Font("Monospaced", Font.PLAIN, 10));
    private Font FONT_SANSSERIF_000_013 = JBFont.create(new Font("SansSerif", Font.PLAIN, 13));
    private JSpinner[] spinnerAS = new JSpinner[4];
    private Insets insetsRectAS = JBInsets.create(new Insets(0, 0, 0, 0));
    private JSpinner[] spinnerXC = new JSpinner[4];
    private Insets insetsRectXC = JBInsets.create(new Insets(0, 0, 0, 0));
    private RectTarget activeResizeTarget = RectTarget.NONE;
    private ResizeHandle activeResizeHandle = ResizeHandle.NONE;
    private Insets activeResizeStartInsets = new Insets(0, 0, 0, 0);
    private Point activeResizeStartPoint = new Point(0, 0);
    XXTColorPickerMainWnd mainWnd;
    private long lastMouseDownTime = 0;
    private boolean isMouseDragged = false;
    private JButton deviceListButton;
    private JButton captureButton;
    private JButton findButton;
    private JButton replaceButton;
    private JButton saveScriptButton;
    private JButton runLuaButton;
    private JButton stopLuaButton;
    private JButton syntaxCheckButton;
    private JButton gotoButton;
    private AtomicBoolean encripting = new AtomicBoolean(false);
    private AtomicBoolean stoping = new AtomicBoolean(false);
    private KeyAdapter editorKeyAdapter = new KeyAdapter() {
        // The menu-shortcut branch is tested before Alt, so a key pressed with both held runs the
        // menu action. The buttons used here must exist before the first key reaches this adapter.
        @Override
        public void keyPressed(KeyEvent e) {
            // macOS use meta key
            if (isMenuDown(e)) {
                if (e.getKeyCode() == KeyEvent.VK_S) {
                    //ctrl-s
                    saveScriptButton.doClick();
                } else if (e.getKeyCode() == KeyEvent.VK_G) {
                    //ctrl-g
                    gotoButton.doClick();
                } else if (e.getKeyCode() == KeyEvent.VK_W) {
                    luaEditors.closeCurrentEditorTab();
                } else {
                    // Keys with no shortcut fall through to the empty KeyAdapter default.
                    super.keyPressed(e);
                }
            } else if (e.isAltDown()) {
                if (e.getKeyCode() == KeyEvent.VK_R) {
                    //alt-r
                    runLuaButton.doClick();
                } else if (e.getKeyCode() == KeyEvent.VK_S) {
                    //alt-s
                    stopLuaButton.doClick();
                } else if (e.getKeyCode() == KeyEvent.VK_C) {
                    //alt-c
                    syntaxCheckButton.doClick();
                } else {
                    super.keyPressed(e);
                }
            } else {
                super.keyPressed(e);
            }
        }
    };
    private String tsToken = null;
    private int tsTokenExpireTime = 0;
    private _1FCPDeviceFinder deviceFinder;
    private JLabel connectedDeviceLabel;
    private String connectedDeviceIP = null;
    private int connectedDevicePort = 0;
    private HttpServer logServer = null;
    private static HttpServer singletonServer = null;
    private static HttpServer howToUseDocServer = null;
    private static int howToUseDocServerPort = 0;
    private Globals theLuaState;
    private AtomicBoolean isLuaStoped = new AtomicBoolean(false);
    private AtomicInteger logServerPort = new AtomicInteger(0);
    private String shotSavePath;
    private String certPath;
    private boolean shotNeedSave;
    private int shotOrien;
    private double defaultImageScale = 1;

    private boolean isNeedShowASRectLine = false;
    private boolean isNeedShowXCRectLine = false;
    private BufferedImage boardImage = null;
    private final Point dragEndPoint = new Point(0, 0);
    private final Point lastDragPoint = new Point(0, 0);

    private final _1FCPTabbedLuaEditorPane luaEditors = new _1FCPTabbedLuaEditorPane();

    /**
     * This field initializer runs before any constructor body. Every callback forwards through
     * mainWnd, so mainWnd must be assigned before the pane delivers its first paint or event;
     * otherwise the forwarding throws NullPointerException.
     */
    private final _1FCPTabbedImageScrollPane tabbedImageScrollPane = new _1FCPTabbedImageScrollPane() {
        @Override
        public void redrawImagePanel(@Nullable Graphics g, double iw, double ih) {
            mainWnd.redrawImagePanel(g, iw, ih);
        }

        @Override
        public void notOnlyLeftMouseDragged(@NotNull MouseEvent event, @NotNull Point location, double iw,
                                            double ih) {
            mainWnd.notOnlyLeftMouseDragged(event, location, iw, ih);
        }

        @Override
        public void onlyLeftMouseDragged(@NotNull MouseEvent event, @NotNull Point location, double iw, double ih) {
            mainWnd.onlyLeftMouseDragged(event, location, iw, ih);
        }

        @Override
        public void mousePressed(@NotNull MouseEvent event, @NotNull Point location, double iw, double ih) {
            mainWnd.mousePressed(event, location, iw, ih);
        }

        @Override
        public void mouseMoved(@NotNull MouseEvent event, @NotNull Point location, double iw, double ih) {
            mainWnd.mouseMoved(event, location, iw, ih);
        }

        @Override
        public void mouseEntered(@NotNull MouseEvent event, @NotNull Point location, double iw, double ih) {
            mainWnd.mouseEntered(event, location, iw, ih);
        }

        @Override
        public void mouseClicked(@NotNull MouseEvent event, @NotNull Point location, double iw, double ih) {
            mainWnd.mouseClicked(event, location, iw, ih);
        }

        @Override
        public void mouseWheelMoved(@NotNull MouseWheelEvent event, @NotNull Point location, double iw, double ih) {
            mainWnd.mouseWheelMoved(event, location, iw, ih);
        }

        @Override
        public void mouseReleased(@NotNull MouseEvent event, @NotNull Point location, double iw, double ih) {
            mainWnd.mouseReleased(event, location, iw, ih);
        }

        @Override
        public void mouseExited(@NotNull MouseEvent event, @NotNull Point location, double iw, double ih) {
            mainWnd.mouseExited(event, location, iw, ih);
        }

        @Override
        public void keyTyped(@NotNull KeyEvent event, double iw, double ih) {
            mainWnd.keyTyped(event, iw, ih);
        }

        @Override
        public void keyPressed(@NotNull @ReadOnly KeyEvent event, double iw, double ih) {
            mainWnd.keyPressed(event, iw, ih);
        }

        @Override
        public void keyReleased(@NotNull KeyEvent event, double iw, double ih) {
            mainWnd.keyReleased(event, iw, ih);
        }

        @Override
        public boolean interceptLeftMouseDrag(@NotNull MouseEvent event, @NotNull Point location, double iw,
                                              double ih) {
            return mainWnd.interceptLeftMouseDrag(event, location, iw, ih);
        }
    };

    private boolean isMenuDown(KeyEvent e) {
        // The menu shortcut mask is Ctrl on Windows and Linux and Command on macOS, so one test
        // covers every platform.
        return (e.getModifiers() & getToolkit().getMenuShortcutKeyMask()) != 0;
    }

    /**
     * Expects min <= max: clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0. If min exceeds max the
     * result is always min.
     */
    private int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * NONE means neither rectangle is being resized and is the starting value of
     * activeResizeTarget.
     */
    private enum RectTarget {
        NONE, AS, XC
    }

    /**
     * Edges are N, S, E and W; corners are NE, NW, SE and SW. NONE means no resize is in progress
     * and is the starting value of activeResizeHandle.
     */
    private enum ResizeHandle {
        NONE,
        N, S, E, W,
        NE, NW, SE, SW
    }

}
