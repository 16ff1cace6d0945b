/*
 * Runs the picker's main window: image tabs with zoom, AS and XC selection rectangles and a
 * magnifier, Lua editor tabs with device run, stop, check and encrypt actions, a log view, and a
 * column of color registers. Image events arrive through the tab pane subclass, update the
 * rectangles and reach Lua callbacks under package['1func'].callbacks. initTheLuaState registers
 * the window's functions as Lua globals and then runs main.lua. Device requests go over HTTP once
 * TSCheckAuth finds a valid token, and scripts on the device post their logs back to a local
 * server. main sets the theme and icons, and the constructor then queues init on the event thread.
 */
package com.pelsavex;

import static com.pelsavex._1FCPUtils._LANG;
import static com.pelsavex._1FCPUtils.loadImage;
import static com.pelsavex._1FCPUtils.readInputStreamString;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.util.SystemInfo;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.owtelse.codec.Base64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import jscheme.JScheme;
import jsint.Procedure;
import kotlin.Unit;
import kotlin.annotations.jvm.ReadOnly;
import kotlin.jvm.functions.Function1;
import org.apache.commons.lang3.tuple.Pair;
import org.fife.rsta.ui.CollapsibleSectionPanel;
import org.fife.rsta.ui.GoToDialog;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.FindToolBar;
import org.fife.rsta.ui.search.ReplaceToolBar;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.folding.FoldParserManager;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.script.LuaScriptEngineFactory;

/**
 * Main picker window: an image view on one side of a split pane and a tabbed Lua editor with its
 * toolbar on the other.
 * <p>
 * It keeps two selection rectangles, AS and XC, each held in an Insets whose right and bottom are
 * inclusive image pixel indices, and it draws labels for the marked color registers.
 * <p>
 * Scripts number the ten fixed slots 0..9. Slot 0 is stored in the last array element (index 9),
 * and slots 1..9 in elements 0..8. Index 10 names only the eleventh mark button, and indices from
 * 11 up name entries of the extra register list.
 */
@SuppressWarnings("WeakerAccess")
public class XXTColorPickerMainWnd extends JFrame {

    /**
     * Labels of the ten mark toggle buttons, in array order. Array index 9 carries the zero glyph
     * because slot 0 lives in the last element. redrawImagePanel maps a slot back to this index
     * when it draws a mark label on the image.
     */
    private static final String[] MARK_SWITCHER_TEXT = new String[]{"①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨", "〇"};
    private static final String _VERSION = "1.0.35";
    /**
     * Text shown by the About button in an information dialog, built once from the version
     * constant.
     */
    private static final String copyRightInfo = "XXTColorPicker " + _VERSION + "\nCopyright 2016-2025 All " +
            "Right Reserved exampledev";

    /**
     * Created through JBFont so the mark labels drawn over the image keep their size on HiDPI
     * screens. redrawImagePanel sets it on the image Graphics before it draws any label.
     */
    private static final Font FONT_SANSSERIF_000_014 = JBFont.create(new Font("SansSerif", Font.PLAIN, 14));

    /**
     * Fill used where the magnifier window reaches past the image edge. cropAndDrawZoomRect paints
     * the whole board with it before copying in the part of the image that exists.
     */
    private static final Color COLOR_ZOOM_OUT_EDGE = new Color(0x100469, false);
    /**
     * AS handles are filled and stroked with this pair and XC handles with the pair below, so the
     * two rectangles stay apart when they overlap.
     */
    private static final Color COLOR_AS_HANDLE_FILL = new Color(0xe35f4a, false);
    private static final Color COLOR_AS_HANDLE_STROKE = Color.WHITE;
    private static final Color COLOR_XC_HANDLE_FILL = new Color(0x1e1e1e, false);
    private static final Color COLOR_XC_HANDLE_STROKE = new Color(0xffeb3b, false);

    /**
     * Side of each resize handle square, in view pixels. hitTestHandle accepts a pointer within
     * half of this plus RESIZE_HIT_PADDING of a handle center, that is 5 + 4 = 9 pixels, so the
     * grab area is larger than the square that is drawn.
     */
    private static final int RESIZE_HANDLE_SIZE = 10;
    private static final int RESIZE_HIT_PADDING = 4;

    /**
     * The magnifier shows a square of 2 * 11 + 1 = 23 image pixels centered on the pixel under the
     * pointer. cropAndDrawZoomRect, drawGrid and the frame around the center cell all derive from
     * this value.
     */
    private static final int ZOOM_IMAGE_HALF_SIDE_PIXEL = 11;
    /**
     * Screen size of one magnified pixel, scaled for the display: 11 at 100% scaling and 22 at
     * 200%.
     */
    private static final int ZOOM_CELL_SIZE = JBUI.scale(11);
    /**
     * Whole magnifier side, 23 cells. At 100% scaling this is 11 * 11 * 2 + 11 = 253 pixels, which
     * is also the preferred size of zoomPanel.
     */
    private static final int ZOOM_SIDE_LEN = ZOOM_CELL_SIZE * ZOOM_IMAGE_HALF_SIDE_PIXEL * 2 + ZOOM_CELL_SIZE;
    /**
     * Integer half of the side and the axis of the cross drawn in paintComponent. For a 253-pixel
     * side it is 126, inside the center cell, which spans 121 to 132.
     */
    private static final int ZOOM_HALF_SIDE_LEN = ZOOM_SIDE_LEN / 2;

    @SuppressWarnings("PointlessArithmeticExpression")
    private static final int ZIHSPIX___ = (ZOOM_IMAGE_HALF_SIDE_PIXEL);
    private static final int ZIHSPIX_M1 = (ZOOM_IMAGE_HALF_SIDE_PIXEL - 1);
    private static final int ZIHSPIX_P1 = (ZOOM_IMAGE_HALF_SIDE_PIXEL + 1);
    private static final int ZIHSPIX_P2 = (ZOOM_IMAGE_HALF_SIDE_PIXEL + 2);

    /**
     * Pixel offsets of those cell indices. At a cell size of 11 they are 121, 110, 132 and 143.
     * The vertical frame lines at 121 and 132 therefore run from 110 to 143, one cell past the
     * center on each side.
     */
    private static final int ZIHSPIX____X_ZCS = (ZIHSPIX___ * ZOOM_CELL_SIZE);
    private static final int ZIHSPIX_M1_X_ZCS = (ZIHSPIX_M1 * ZOOM_CELL_SIZE);
    private static final int ZIHSPIX_P1_X_ZCS = (ZIHSPIX_P1 * ZOOM_CELL_SIZE);
    private static final int ZIHSPIX_P2_X_ZCS = (ZIHSPIX_P2 * ZOOM_CELL_SIZE);

    /**
     * Ends of the short cross at the magnifier center, 3 scaled pixels either side of the middle.
     * With a 253-pixel side the cross starts at 126 - 3 = 123 and ends at 253 - 123 = 130.
     */
    private static final int CROSS_START_POS = (ZOOM_SIDE_LEN / 2 - JBUI.scale(3));
    private static final int CROSS_END_POS = (ZOOM_SIDE_LEN - (ZOOM_SIDE_LEN / 2 - JBUI.scale(3)));

    /**
     * Width the right-hand column is held at: the magnifier plus 80 scaled pixels for borders and
     * controls. init's divider listener keeps the main split at this width.
     */
    private static final int RIGHT_PANEL_WIDTH = ZOOM_SIDE_LEN + JBUI.scale(80);
    /**
     * Window size used when no saved width and height exist. With a 253-pixel magnifier the width
     * is 510 + 333 = 843 at 100% scaling.
     */
    private static final int MAIN_FORM_START_WIDTH = JBUI.scale(510) + RIGHT_PANEL_WIDTH;
    private static final int MAIN_FORM_START_HEIGHT = JBUI.scale(750);

    /**
     * Unscaled sizes. Each button size goes through JBDimension.create when it is applied, and
     * that call scales it for the display.
     */
    private static final int TOOL_BTN_WIDTH = 40;
    private static final int TOOL_BTN_HEIGHT = 30;
    private static final int LMENU_BTN_WIDTH = 100;
    private static final int RMENU_BTN_WIDTH = 103;
    private static final int MENU_BTN_HEIGHT = 30;

    /**
     * Zoom steps in ascending order. nearestZoomIndex, nextZoomLevel and previousZoomLevel move
     * through them by index, and normalizeDefaultImageScale snaps the configured default zoom to
     * one of them, so the list has to stay sorted.
     */
    private static final double[] DEFAULT_IMAGE_ZOOM_LEVELS = new double[]{
            0.1, 0.125, 0.25, 0.5, 0.75, 1,
            1.5, 2, 3, 4, 6, 8, 10, 12, 16, 20
    };

    /**
     * Toolbar icons, loaded once by init_ICON in main after the look and feel is set. An icon
     * whose file fails to load takes the given fallback, which is null for several of them. The
     * toolbar builders test for null and use text labels instead.
     */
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
     * Implemented in native code. init calls it last, inside a try that swallows
     * UnsatisfiedLinkError, so a missing native implementation does not stop startup.
     */
    public native void hideSplash();

    /**
     * Loads each toolbar icon from the classpath folder for the theme: gray for the dark theme,
     * black for any other value. It must run after UIManager has its look and feel, because
     * several fallbacks are read from UIManager.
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

    /**
     * Set by the constructor. Static code uses it: dialogErr makes it the dialog owner, and the
     * singleton server callbacks use it to raise the window and open files.
     */
    public static XXTColorPickerMainWnd sharedWnd;
    /**
     * When set, the next mouseMoved skips onMouseTrack once and clears the flag. The cursor shape
     * is still updated for that event.
     */
    public boolean ignoresNextMouseMove = false;
    /**
     * Root of the content pane. Its background color also serves as the neutral color for cleared
     * color labels, the zoom info area and the blank magnifier picture.
     */
    private JPanel mp = new JPanel(new BorderLayout());
    private JMenu fileMenu = new JMenu("File");
    private JMenuBar menuBar = new JMenuBar();
    private File selectedFile;
    private JButton clearLogsButton;
    private JLabel imageStatusLeftTips = new JLabel();
    private JLabel imageStatusRightTips = new JLabel();
    /**
     * Read-only log view. print appends to it on the event thread.
     */
    private RSyntaxTextArea logEditor = new RSyntaxTextArea();
    private Vector<File> openedLuaFiles = new Vector<File>();
    private ZoomImagePanel zoomPanel = new ZoomImagePanel();
    private ScriptEngine jsEngine;
    /**
     * One mutable PosColor, updated in place by onMouseTrack. getCurrentMousePos returns this same
     * object, so a caller that keeps it sees later moves. The magnifier reads it when painting its
     * cross.
     */
    private PosColor currentMousePos = new PosColor(0, 0, 0);
    private boolean isGridOn = true;
    private JTextArea zoomInfoTextArea = new JTextArea();
    private JButton makeScriptsButton;
    private JButton confCFButton;
    private File currentScriptFile;
    private DropTargetAdapter fileDropTargetAdapter;
    /**
     * Eleven clear buttons. Elements 0..9 belong to the register rows in array order and element
     * 10 is Clear All. clearButtonsCallback converts the array index to the script slot number.
     */
    private JButton[] clearButtons = new JButton[11];
    /**
     * Eleven toggles. Elements 0..9 mark the fixed registers in array order. Element 10 is the
     * master Mark toggle, which redrawImagePanel checks before drawing any label.
     */
    private JToggleButton[] markButtons = new JToggleButton[11];
    private JTextField[] textFields = new JTextField[10];
    private JLabel[] colorLabels = new JLabel[10];
    /**
     * Fixed registers in array order, slot 1 at element 0 through slot 0 at element 9.
     * initColorRegisters fills each one with (-1, -1, -1), the unset marker.
     */
    private PosColor[] colorRegisters = new PosColor[10];
    /**
     * Split panes in creation order: left pane, editor/image split, main split, right split.
     * saveSettings and loadSettings key each pane's orientation and divider by its position in
     * this list, so init's creation order decides which saved value each pane gets.
     */
    private ArrayList<JSplitPane> mainSplitPanes = new ArrayList<JSplitPane>();
    private JTable resultsTable;
    private JTable extraPosColorsTable;
    /**
     * Extra registers, shown as rows 11 and up. extraColorRegistersString holds their texts at the
     * same positions, and both lists shift down together when an entry is removed.
     */
    private Vector<PosColor> extraColorRegisters = new Vector<PosColor>();
    private Vector<String> extraColorRegistersString = new Vector<String>();
    /**
     * Selected index i of this chooser matches entry i + 1 of the Lua customformats table, which
     * is how resolveSelectedCustomFormatFile reads it.
     */
    private JComboBox customFormatChooser = new JComboBox();
    private Font FONT_MONO_000_012 = JBFont.create(new Font("Monospaced", Font.PLAIN, 12));
    private Font FONT_MONO_000_010 = JBFont.create(new Font("Monospaced", Font.PLAIN, 10));
    private Font FONT_SANSSERIF_000_013 = JBFont.create(new Font("SansSerif", Font.PLAIN, 13));
    /**
     * Spinners in the order x1, y1, x2, y2. Their change listener copies them into insetsRectAS as
     * top = y1, left = x1, bottom = y2, right = x2, so most code moves the rectangle by writing a
     * spinner.
     */
    private JSpinner[] spinnerAS = new JSpinner[4];
    private Insets insetsRectAS = JBInsets.create(new Insets(0, 0, 0, 0));
    /**
     * Same layout for the XC rectangle and insetsRectXC.
     */
    private JSpinner[] spinnerXC = new JSpinner[4];
    private Insets insetsRectXC = JBInsets.create(new Insets(0, 0, 0, 0));
    /**
     * Resize state. startResizeIfNeed sets the target and handle when a press lands on a handle,
     * performResize reads them on each drag, and mouseReleased resets both to NONE.
     */
    private RectTarget activeResizeTarget = RectTarget.NONE;
    private ResizeHandle activeResizeHandle = ResizeHandle.NONE;
    /**
     * Snapshot of the rectangle at press time. performResize starts from it on every drag event,
     * so edges the handle does not move keep their press-time values.
     */
    private Insets activeResizeStartInsets = new Insets(0, 0, 0, 0);
    private Point activeResizeStartPoint = new Point(0, 0);
    /**
     * Alias of this window for the anonymous classes below. The constructor sets it first.
     */
    XXTColorPickerMainWnd mainWnd;
    /**
     * Press time in tenths of a second (milliseconds / 100). mouseReleased compares it with the
     * release time to decide whether a press and release make a click.
     */
    private long lastMouseDownTime = 0;
    /**
     * Set by any drag, or by a press on a resize handle. mouseReleased fires the Lua click
     * callback only while it is false.
     */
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
    /**
     * Busy flags for the encrypt and stop requests. The buttons' paintComponent reads them, so a
     * repaint cannot re-enable a button while its request is still running.
     */
    private AtomicBoolean encripting = new AtomicBoolean(false);
    private AtomicBoolean stoping = new AtomicBoolean(false);
    // Set while a syntax check or a run request is in flight, so that the buttons' paintComponent
    // keeps them disabled until it ends.
    private AtomicBoolean syntaxChecking = new AtomicBoolean(false);
    private AtomicBoolean runStarting = new AtomicBoolean(false);
    /**
     * Installed on each editor tab when the tab is created. Menu shortcut S, G, W and Alt R, S, C
     * are routed through the toolbar buttons with doClick. doClick goes through the button model,
     * so a disabled button also ignores its shortcut.
     */
    private KeyAdapter editorKeyAdapter = new KeyAdapter() {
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
                    // Closes the current tab directly rather than through a button.
                    luaEditors.closeCurrentEditorTab();
                } else {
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
    /**
     * Device session token and its expiry in seconds. TSCheckAuth compares the expiry with
     * _1FCPUtils.currentTimeSeconds. A null token means there is no session.
     */
    private String tsToken = null;
    private int tsTokenExpireTime = 0;
    private _1FCPDeviceFinder deviceFinder;
    private JLabel connectedDeviceLabel;
    /**
     * Address of the connected device, set by openDevicesForm. Every device request builds its URL
     * from these two fields.
     */
    private String connectedDeviceIP = null;
    private int connectedDevicePort = 0;
    /**
     * Log receiver for this window, created by createLogServer. The static servers below are the
     * single-instance server started from main and the help server, which starts on first use.
     */
    private HttpServer logServer = null;
    private static HttpServer singletonServer = null;
    private static HttpServer howToUseDocServer = null;
    private static int howToUseDocServerPort = 0;
    /**
     * Shared Lua state, set by initTheLuaState. Every callback lookup under
     * package['1func'].callbacks goes through it.
     */
    private Globals theLuaState;
    private AtomicBoolean isLuaStoped = new AtomicBoolean(false);
    /**
     * Port of the log server. createLogServer writes it once; getNLogInjectionDefine and
     * getLogServerPort read it, some of them from worker threads.
     */
    private AtomicInteger logServerPort = new AtomicInteger(0);
    /**
     * Screenshot and certificate settings. loadSettings reads them, and the settings dialog
     * replaces them when it is confirmed.
     */
    private String shotSavePath;
    private String certPath;
    private boolean shotNeedSave;
    private int shotOrien;
    /**
     * Zoom applied to each new image tab. normalizeDefaultImageScale keeps it snapped to
     * DEFAULT_IMAGE_ZOOM_LEVELS.
     */
    private double defaultImageScale = 1;

    /**
     * Whether each rectangle and its handles are drawn. Drawing, resizing and applyResizedRect set
     * it; a Shift or Ctrl/Alt click on a single pixel clears it in mouseReleased.
     */
    private boolean isNeedShowASRectLine = false;
    private boolean isNeedShowXCRectLine = false;
    /**
     * Reused 23 x 23 buffer for the magnifier near image borders, allocated on first use.
     */
    private BufferedImage boardImage = null;
    /**
     * Scratch point for fixRectSpinners, reused so a drag event allocates nothing.
     */
    private final Point dragEndPoint = new Point(0, 0);
    /**
     * Last image pixel seen while moving a rectangle. moveRectSpinners treats (0, 0) as not yet
     * set, and mousePressed seeds it with the pressed pixel.
     */
    private final Point lastDragPoint = new Point(0, 0);

    private final _1FCPTabbedLuaEditorPane luaEditors = new _1FCPTabbedLuaEditorPane();

    /**
     * Forwards each event from the image tabs to this window's private handlers. The tab's current
     * width and height scale is passed along so the handlers can turn view coordinates into image
     * pixels.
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
            // Returning true tells the pane that a resize consumed the drag, so the pane skips its
            // own drag handling.
            return mainWnd.interceptLeftMouseDrag(event, location, iw, ih);
        }
    };

    /**
     * True when the platform's menu shortcut key is held: Command on macOS, Ctrl on most other
     * systems.
     */
    private boolean isMenuDown(KeyEvent e) {
        return (e.getModifiers() & getToolkit().getMenuShortcutKeyMask()) != 0;
    }

    /**
     * Bounds v to the range min..max. clamp(-3, 0, 99) is 0 and clamp(120, 0, 99) is 99.
     */
    private int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Which selection rectangle an operation applies to.
     */
    private enum RectTarget {
        NONE, AS, XC
    }

    /**
     * Eight handles named by compass direction: the corners NE, NW, SE and SW, and the edge
     * centers N, S, E and W.
     */
    private enum ResizeHandle {
        NONE,
        N, S, E, W,
        NE, NW, SE, SW
    }

	/**
	 * Places a label at the center of an image pixel, in view coordinates, with the baseline one
	 * ascent lower so the top of the text sits at that center. For pixel (10, 4) at scale 2 with
	 * ascent 13, the center is (21, 9) and the returned point is (21, 22).
	 */
	private Point calcLabelPos(@NotNull PosColor pc, @NotNull String label, double widthScale, double heightScale, @NotNull FontMetrics fm) {
		int centerX = (int)Math.round((pc.getX() + 0.5) * widthScale);
		int centerY = (int)Math.round((pc.getY() + 0.5) * heightScale);
		int y = centerY + fm.getAscent();
		return new Point(centerX, y);
	}

	//------------------------------ Coordinate Helpers (zoom-aware) ------------------------------

	@Nullable
	private Point toImagePoint(int viewX, int viewY, double widthScale, double heightScale) {
		if(tabbedImageScrollPane.getTabCount() <= 0)
			return null;
		BufferedImage bi = tabbedImageScrollPane.getSelectedImageScroll().getBufferedImage();
		// Floor, like getPixel: every view point inside a zoomed pixel maps to that pixel.
		int ix = (int)Math.floor(viewX / widthScale);
		int iy = (int)Math.floor(viewY / heightScale);
		// Negative points also land on the edge: view x -1 at scale 2 floors to -1 and clamps to
		// 0.
		ix = clamp(ix, 0, bi.getWidth() - 1);
		iy = clamp(iy, 0, bi.getHeight() - 1);
		return new Point(ix, iy);
	}

	@Nullable
	private Point toImagePoint(@NotNull MouseEvent e, double widthScale, double heightScale) {
		return toImagePoint(e.getX(), e.getY(), widthScale, heightScale);
	}

	//------------------------------ Redraw / Overlay ------------------------------

	private void redrawImagePanel(@Nullable Graphics g, double widthScale, double heightScale) {
		if(g == null) return;

		// Draw rectangles by current zoom
		if(isNeedShowASRectLine) {
			// right and bottom are inclusive, so the far edge is one pixel further out. Left 10
			// and right 19 at scale 2 give 20 to 40, a box that covers all 10 pixels.
			int sx = (int)Math.round(insetsRectAS.left  * widthScale);
			int sy = (int)Math.round(insetsRectAS.top   * heightScale);
			int ex = (int)Math.round((insetsRectAS.right + 1) * widthScale);
			int ey = (int)Math.round((insetsRectAS.bottom + 1) * heightScale);
			_1FCPDrawTools.drawBox(g, sx, sy, ex, ey);
			// Handles are drawn only for a non-empty rectangle. A fully reset rectangle, (0, 0, 0,
			// 0), still counts as one pixel.
			if (insetsRectAS.right>=insetsRectAS.left && insetsRectAS.bottom>=insetsRectAS.top)
				drawResizeHandles(g, insetsRectAS, COLOR_AS_HANDLE_FILL, COLOR_AS_HANDLE_STROKE, widthScale, heightScale);
		}
		if(isNeedShowXCRectLine) {
			int sx = (int)Math.round(insetsRectXC.left  * widthScale);
			int sy = (int)Math.round(insetsRectXC.top   * heightScale);
			int ex = (int)Math.round((insetsRectXC.right + 1) * widthScale);
			int ey = (int)Math.round((insetsRectXC.bottom + 1) * heightScale);
			_1FCPDrawTools.drawBox(g, Color.BLACK, Color.YELLOW, sx, sy, ex, ey);
			if (insetsRectXC.right>=insetsRectXC.left && insetsRectXC.bottom>=insetsRectXC.top)
				drawResizeHandles(g, insetsRectXC, COLOR_XC_HANDLE_FILL, COLOR_XC_HANDLE_STROKE, widthScale, heightScale);
		}
		// Master Mark toggle. While it is off no label is drawn, whatever the per-slot toggles
		// say.
		if(isMarkSelected(10)) {
			double halfPixel = widthScale / 2;
			if(halfPixel < 1) halfPixel = 0;
			g.setFont(FONT_SANSSERIF_000_014);
			// 1) Marked color registers.
			for (int i = 0; i < 10; ++i) {
				if(isMarkSelected(i)) {
					PosColor p = readColorRegister(i);
					// (-1, -1) is the unset marker written by initColorRegisters.
					if(p.getX() == -1 || p.getY() == -1) continue;
					// Looks up the stored position on the selected image. The PosColor returned
					// supplies the label position and both of its colors, so the label contrasts
					// with the pixel beneath it.
					PosColor pc = getColor(p.getX(), p.getY());
					if(pc == null || pc.getX() == -1 || pc.getY() == -1) continue;
					// Converts the slot number to a MARK_SWITCHER_TEXT index. Slot 0 takes index
					// 9, and slot 3 takes index 2, whose glyph reads 3.
					int cvidx;
					if(i == 0)
						cvidx = 9;
					else
						cvidx = i - 1;
					String s = "◤"+ MARK_SWITCHER_TEXT[cvidx];
					FontMetrics fm = g.getFontMetrics();
					Point lp = calcLabelPos(pc, s, widthScale, heightScale, fm);
					_1FCPDrawTools.drawString(g, s
							, new Color(pc.getHaloRGB())
							, new Color(pc.getRGB())
							, lp.x, lp.y);
				}
			}
			// 2) Extra color registers.
			for (int i = 11; i < extraColorRegisters.size()+11; ++i) {
				PosColor p = readColorRegister(i);
				if(p.getX() == -1 || p.getY() == -1) continue;
				PosColor pc = getColor(p.getX(), p.getY());
				if(pc == null || pc.getX() == -1 || pc.getY() == -1) continue;
				String s = "◤"+ i;
				FontMetrics fm = g.getFontMetrics();
				Point lp = calcLabelPos(pc, s, widthScale, heightScale, fm);
				_1FCPDrawTools.drawString(g, s
						, new Color(pc.getHaloRGB())
						, new Color(pc.getRGB())
						, lp.x, lp.y);
			}
		}
	}

	/**
	 * Turns the drag start and the current pixel into an ordered rectangle inside the image. Start
	 * (50, 40) with current (20, 60) gives x0 = 20, x1 = 50, y0 = 40, y1 = 60. Setting the
	 * spinners runs their change listener, which copies the values into the rectangle's Insets and
	 * repaints.
	 */
	private void fixRectSpinners(JSpinner[] spinners, int oldX, int oldY, int newX, int newY) {
		// Orders the corners so that the first one is the top-left one,
		// and keeps the rectangle inside the image.
		dragEndPoint.move(newX, newY);
		int ex  = dragEndPoint.x, ey = dragEndPoint.y;
		_1FCPScrollImagePanel imageScroll = (_1FCPScrollImagePanel)tabbedImageScrollPane.getSelectedComponent();
		BufferedImage bi = imageScroll.getBufferedImage();
		// Upper bounds are applied before ordering and lower bounds after it. The callers pass
		// points from toImagePoint, which are already clamped to the image.
		if(ex >= bi.getWidth())  ex = bi.getWidth() - 1;
		if(ey >= bi.getHeight()) ey = bi.getHeight() - 1;
		int x0, x1, y0, y1;
		if (ex < oldX) { x0 = ex; x1 = oldX; }
		else           { x0 = oldX; x1 = ex; }
		if (ey < oldY) { y0 = ey; y1 = oldY; }
		else           { y0 = oldY; y1 = ey; }
		if (x0 < 0) x0 = 0;
		if (y0 < 0) y0 = 0;
		spinners[ 0 ].setValue(x0);
		spinners[ 1 ].setValue(y0);
		spinners[ 2 ].setValue(x1);
		spinners[ 3 ].setValue(y1);
	}

	/**
	 * Moves the rectangle by the pointer's pixel delta since the last event. A move that would put
	 * any edge outside the image is dropped, but lastDragPoint still advances, so the rectangle
	 * stops at the edge instead of catching up later. Rectangle 10..19 dragged 5 pixels right
	 * becomes 15..24 when the image is at least 25 wide.
	 */
	private void moveRectSpinners(JSpinner[] spinners, int oldX, int oldY, int newX, int newY) {
		// Moves the rectangle by the drag delta, only while it stays inside the image.
		_1FCPScrollImagePanel imageScroll = (_1FCPScrollImagePanel)tabbedImageScrollPane.getSelectedComponent();
		BufferedImage bi = imageScroll.getBufferedImage();
		// (0, 0) means not yet set, so that event only records the point. A press on pixel (0, 0)
		// also looks unset, so the first drag event of that gesture moves nothing.
		if(lastDragPoint.x == 0 && lastDragPoint.y == 0) {
			lastDragPoint.x = newX;
			lastDragPoint.y = newY;
		}
		else {
			int x0, x1, y0, y1;
			x0 = (Integer)spinners[0].getValue();
			y0 = (Integer)spinners[1].getValue();
			x1 = (Integer)spinners[2].getValue();
			y1 = (Integer)spinners[3].getValue();
			int x, y;
			x = newX - lastDragPoint.x;
			y = newY - lastDragPoint.y;
			x0 += x;
			x1 += x;
			y0 += y;
			y1 += y;
			// The moved rectangle must lie fully inside the image; otherwise this event changes
			// nothing.
			boolean isRectInImage = x0 >= 0 && x1 < bi.getWidth() && y0 >= 0 && y1 < bi.getHeight();
			if(isRectInImage) {
				spinners[0].setValue(x0);
				spinners[1].setValue(y0);
				spinners[2].setValue(x1);
				spinners[3].setValue(y1);
			}
			lastDragPoint.x = newX;
			lastDragPoint.y = newY;
		}
	}

	/**
	 * Handles the drags the pane passes here. A left drag with Shift draws AS, with Alt or Ctrl
	 * draws XC, and with both kinds of modifier draws both from the same pixels. A right drag with
	 * no modifier or with Shift moves AS; with Alt or Ctrl alone it moves XC. A left drag without
	 * modifiers changes nothing here.
	 */
	private void notOnlyLeftMouseDragged(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		isMouseDragged = true;
		// dragStart is in view coordinates, so both ends go through toImagePoint at the current
		// scale. Without an image tab both are null and the event is ignored.
		Point startImg = toImagePoint(dragStart.x, dragStart.y, widthScale, heightScale);
		Point curImg   = toImagePoint(e, widthScale, heightScale);
		if (startImg==null || curImg==null) return;
		int sx = startImg.x;
		int sy = startImg.y;
		if (SwingUtilities.isLeftMouseButton(e)) {
			if (e.isShiftDown() || e.isAltDown() || e.isControlDown()) {
				if (e.isShiftDown()) {
					fixRectSpinners(spinnerAS,sx, sy, curImg.x,curImg.y);
					// Drawing makes the rectangle visible again even if a click had hidden it.
					isNeedShowASRectLine = true;
					repaint();
				}
				if (e.isAltDown() || e.isControlDown()) {
					fixRectSpinners(spinnerXC,sx, sy, curImg.x, curImg.y);
					isNeedShowXCRectLine = true;
					repaint();
				}
			}
		} else if (SwingUtilities.isRightMouseButton(e)) {
			if (!e.isShiftDown() && !e.isAltDown() && !e.isControlDown()) {
				moveRectSpinners(spinnerAS,sx, sy, curImg.x, curImg.y);
			} else {
				if (e.isShiftDown()) {
					moveRectSpinners(spinnerAS,sx, sy, curImg.x, curImg.y);
				} 
				else if(e.isAltDown() || e.isControlDown()) {
					moveRectSpinners(spinnerXC,sx, sy, curImg.x, curImg.y);
				}
			} 
			repaint();
		}
	}

	/**
	 * Only marks the gesture as a drag, so mouseReleased will not treat it as a click.
	 */
	private void onlyLeftMouseDragged(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		isMouseDragged = true;
	}

	/**
	 * On each press it records the time for click detection, clears the drag flag, and seeds
	 * lastDragPoint with the pressed pixel for moveRectSpinners. startResizeIfNeed runs last
	 * because it may set the drag flag again when the press lands on a handle.
	 */
	private void mousePressed(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		Point px = toImagePoint(e, widthScale, heightScale);
		lastMouseDownTime = System.currentTimeMillis()/100;
		isMouseDragged = false;
		if (px != null) lastDragPoint.move(px.x, px.y);
		startResizeIfNeed(e, widthScale, heightScale);
	}

	/**
	 * Copies the 23 x 23 block centered on (x, y) into the magnifier. Inside the image this is a
	 * direct subimage. Near an edge, the part that exists is copied into boardImage, which is
	 * first filled with the edge color, at the offset that keeps (x, y) in the center cell.
	 */
	private void cropAndDrawZoomRect(BufferedImage bi, int x, int y) {
		final int side_len = ZOOM_IMAGE_HALF_SIDE_PIXEL * 2 + 1;
		int width   = bi.getWidth  ();
		int height  = bi.getHeight ();
		int xs = x - ZOOM_IMAGE_HALF_SIDE_PIXEL;
		int ys = y - ZOOM_IMAGE_HALF_SIDE_PIXEL;
		// Being closer than 11 pixels to any of the four edges selects the padded path. The left
		// and top tests include x = 11, where the window just fits and the padding stays 0.
		if(x <= ZOOM_IMAGE_HALF_SIDE_PIXEL || y <= ZOOM_IMAGE_HALF_SIDE_PIXEL || x >= width-ZOOM_IMAGE_HALF_SIDE_PIXEL || y >= height-ZOOM_IMAGE_HALF_SIDE_PIXEL ) {
			// Near the image border: pad the missing part with the edge color.
			int xp = 0, yp = 0;
			// Near the left edge, x = 5 gives xp = -6. The copy starts at column 0, is 23 - 6 = 17
			// wide, and is drawn 6 cells in, so column 5 lands in the center cell.
			if( x <= ZOOM_IMAGE_HALF_SIDE_PIXEL ) { xp = x - ZOOM_IMAGE_HALF_SIDE_PIXEL; xs = 0; }
			if( y <= ZOOM_IMAGE_HALF_SIDE_PIXEL ) { yp = y - ZOOM_IMAGE_HALF_SIDE_PIXEL; ys = 0; }
			// Near the right edge, xp counts the missing columns. Width 100 and x = 95 give 88 -
			// 95 = -7, so 16 columns are copied from column 84 and drawn at offset 0, leaving the
			// last 7 cells in the edge color.
			if( x >= width -ZOOM_IMAGE_HALF_SIDE_PIXEL -1 ) { xp = width -ZOOM_IMAGE_HALF_SIDE_PIXEL -1-x;  }
			if( y >= height-ZOOM_IMAGE_HALF_SIDE_PIXEL -1 ) { yp = height-ZOOM_IMAGE_HALF_SIDE_PIXEL -1-y; }
			int left = 0, top = 0;
			if( xs == 0 ) left = -xp;
			if( ys == 0 ) top  = -yp;
			BufferedImage subimg = bi.getSubimage(xs, ys,side_len+xp, side_len+yp);
			// Allocated once and reused. zoomPanel keeps a reference to this same buffer, and each
			// call redraws the buffer before repainting the panel.
			if(boardImage == null) {
				boardImage = new BufferedImage(side_len, side_len, BufferedImage.TYPE_INT_RGB);
			}
			Graphics gg = boardImage.getGraphics();
			gg.setColor(COLOR_ZOOM_OUT_EDGE);
			gg.fillRect(0, 0, side_len, side_len);
			gg.drawImage(subimg, left, top, null);
			gg.dispose();
			zoomPanel.setPicture(boardImage);
		}
		else {
			// Interior case, no padding needed. The subimage shares its pixels with the source
			// image.
			zoomPanel.setPicture(bi.getSubimage(xs, ys, side_len, side_len));
		}
		zoomPanel.repaint();
	}

	/**
	 * Tracks the pointer over the image. px comes from apx when a caller supplies one, otherwise
	 * from getPixel at the event's view coordinates. The shared currentMousePos is updated, the
	 * Lua onMouseTrack callback runs with the event, and the magnifier is redrawn around the
	 * pixel. If the callback is missing, an error dialog appears on each tracked move.
	 */
	public void onMouseTrack(@NotNull MouseEvent e, @Nullable PosColor apx) {
		var imageScroll = tabbedImageScrollPane.getSelectedImageScroll();
		// Gives the image view keyboard focus, so key presses go to the Lua key callbacks while
		// the pointer is over it.
		imageScroll.getImageView().requestFocusInWindow ();
		int x = e.getX();
		int y = e.getY();

		PosColor px;
		if(apx != null)
			px = apx;
		else
			px = getPixel(x, y);
		// A caller that passes currentMousePos itself skips the update, the Lua callback and the
		// magnifier refresh.
		if( px != null && px != currentMousePos) {
			currentMousePos.setXYRGB(px.getX(), px.getY(), px.getRGB());
			try {
				Globals _G = theLuaState;
				LuaValue onMouseTrack = _G.get("package").get("1func").get("callbacks").get("onMouseTrack");
				if(onMouseTrack.isnil())
					dialogErr("No such function 'onMouseTrack'.");
				else
					onMouseTrack.call(CoerceJavaToLua.coerce(e));
			} catch (Exception ee) {
				ee.printStackTrace();
				dialogErr("package['1func'].callbacks.onMouseTrack error.\n" + ee.getLocalizedMessage());
			}
			cropAndDrawZoomRect(imageScroll.getBufferedImage(), px.getX(), px.getY());
		}
	}

	/**
	 * The cursor shape is updated first, so it follows the handles even on a skipped move.
	 */
	private void mouseMoved(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		updateResizeCursor(e, widthScale, heightScale);
		if(ignoresNextMouseMove) {
			// Skip a single move event when requested.
			ignoresNextMouseMove = false;
		}
		else {
			onMouseTrack(e, null);
		}
	}

	private void mouseEntered(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
	}

	private void mouseClicked(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
	}

	/**
	 * Zooms the selected tab by the wheel, then repaints the tab pane's parent so the overlays are
	 * redrawn at the new scale, and refreshes the zoom percentage in the status bar.
	 */
	private void mouseWheelMoved(@NotNull MouseWheelEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		if (tabbedImageScrollPane.getTabCount()<=0) return;
		tabbedImageScrollPane.getSelectedImageScroll().zoomByWheel(e);
		// After zooming, repaint the overlays.
		tabbedImageScrollPane.getParent().repaint();
		refreshImageStatusRightTips();
	}

	/**
	 * True for Ctrl or Alt without Shift, the combination that addresses the XC rectangle.
	 */
	private boolean isOnlyControlOrAltDown(@NotNull MouseEvent e) {
		// Shift must not be held.
		return !e.isShiftDown() && (e.isControlDown() || e.isAltDown());
	}

	/**
	 * A rectangle is visible when its show flag is set and its right and bottom do not come before
	 * its left and top.
	 */
	private boolean isRectVisible(@NotNull RectTarget target) {
		Insets rect = (target == RectTarget.AS) ? insetsRectAS : insetsRectXC;
		boolean vis = (target == RectTarget.AS) ? isNeedShowASRectLine : isNeedShowXCRectLine;
		return vis && rect.right >= rect.left && rect.bottom >= rect.top;
	}

	/**
	 * Finds the handle under a view point. Corners are tested before edge centers, so on a small
	 * rectangle where both are within 9 pixels the corner wins. For pixels 10..19 on both axes at
	 * scale 1, the box runs from 10 to 20 with center 15, and a pointer at (12, 11) returns NW.
	 */
	private ResizeHandle hitTestHandle(int viewX, int viewY, double widthScale, double heightScale, @NotNull Insets rect) {
		int left  = (int)Math.round(rect.left  * widthScale);
		int top   = (int)Math.round(rect.top   * heightScale);
		int right = (int)Math.round((rect.right  + 1) * widthScale);
		int bottom= (int)Math.round((rect.bottom + 1) * heightScale);
		int cx    = (left + right)/2;
		int cy    = (top  + bottom)/2;
		final int hs = RESIZE_HANDLE_SIZE / 2 + RESIZE_HIT_PADDING;
		// Corners first (priority)
		if (Math.abs(viewX - left )  <= hs && Math.abs(viewY - top )  <= hs) return ResizeHandle.NW;
		if (Math.abs(viewX - right)  <= hs && Math.abs(viewY - top )  <= hs) return ResizeHandle.NE;
		if (Math.abs(viewX - left )  <= hs && Math.abs(viewY - bottom)  <= hs) return ResizeHandle.SW;
		if (Math.abs(viewX - right)  <= hs && Math.abs(viewY - bottom)  <= hs) return ResizeHandle.SE;
		// Edge centers
		if (Math.abs(viewX - cx)    <= hs && Math.abs(viewY - top )  <= hs) return ResizeHandle.N;
		if (Math.abs(viewX - cx)    <= hs && Math.abs(viewY - bottom)  <= hs) return ResizeHandle.S;
		if (Math.abs(viewX - left )  <= hs && Math.abs(viewY - cy)    <= hs) return ResizeHandle.W;
		if (Math.abs(viewX - right)  <= hs && Math.abs(viewY - cy)    <= hs) return ResizeHandle.E;
		return ResizeHandle.NONE;
	}

	private Cursor cursorForHandle(@NotNull ResizeHandle h) {
		switch (h) {
			case NW: return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			case NE: return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			case SW: return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			case SE: return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			case N : return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			case S : return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			case W : return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			case E : return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			default: return Cursor.getDefaultCursor();
		}
	}

	/**
	 * Draws eight handle squares centered on the corners and edge centers, at the positions
	 * hitTestHandle tests. All fills are drawn before all strokes, so no fill covers a neighbor's
	 * outline. drawRect covers one pixel more than fillRect on each axis, so the outline wraps the
	 * fill.
	 */
	private void drawResizeHandles(@NotNull Graphics g, @NotNull Insets rect,
	                               @NotNull Color fill, @NotNull Color stroke,
	                               double widthScale, double heightScale) {
		int left  = (int)Math.round(rect.left  * widthScale);
		int top   = (int)Math.round(rect.top   * heightScale);
		int right = (int)Math.round((rect.right  + 1) * widthScale);
		int bottom= (int)Math.round((rect.bottom + 1) * heightScale);
		int cx    = (left + right)/2;
		int cy    = (top  + bottom)/2;
		int half  = RESIZE_HANDLE_SIZE / 2;
		int[] xs  = new int[]{ left, right, left, right, cx, cx, left, right };
		int[] ys  = new int[]{ top,  top, bottom, bottom, top, bottom, cy, cy };
		g.setColor(fill);
		for (int i=0;i<xs.length;i++) {
			int x0 = xs[i]-half, y0 = ys[i]-half;
			g.fillRect(x0, y0, RESIZE_HANDLE_SIZE, RESIZE_HANDLE_SIZE);
		}
		g.setColor(stroke);
		for (int i=0;i<xs.length;i++) {
			int x0 = xs[i]-half, y0 = ys[i]-half;
			g.drawRect(x0, y0, RESIZE_HANDLE_SIZE, RESIZE_HANDLE_SIZE);
		}
	}

	/**
	 * Sets the pointer shape for the handle under it. Modifiers pick the rectangle the same way
	 * startResizeIfNeed does: no modifier selects AS, Ctrl or Alt without Shift selects XC, and
	 * any Shift selects no handle and restores the default cursor. Returns whether a handle is
	 * under the pointer.
	 */
	private boolean updateResizeCursor(@NotNull MouseEvent e, double widthScale, double heightScale) {
		ResizeHandle h = ResizeHandle.NONE;
		if (!e.isShiftDown() && !e.isControlDown() && !e.isAltDown()) {
			if (isRectVisible(RectTarget.AS))
				h = hitTestHandle(e.getX(), e.getY(), widthScale, heightScale, insetsRectAS);
		} else if ((e.isControlDown() || e.isAltDown()) && !e.isShiftDown()) {
			if (isRectVisible(RectTarget.XC))
				h = hitTestHandle(e.getX(), e.getY(), widthScale, heightScale, insetsRectXC);
		}
		e.getComponent().setCursor(cursorForHandle(h));
		return h != ResizeHandle.NONE;
	}

    /**
     * Theme name chosen in main. "dark" selects dark colors in the painters and renderers; any
     * other value selects light ones.
     */
    public static String lafColor = "system";

    /** 尝试在当前位置开始缩放（若命中任一矩形的手柄）。*/
    private void startResizeIfNeed(@NotNull MouseEvent e, double widthScale, double heightScale) {
        // Cleared first, so a press away from every handle leaves no resize active from an earlier
        // gesture.
        activeResizeTarget = RectTarget.NONE;
        activeResizeHandle = ResizeHandle.NONE;
        // Shift drags draw the AS rectangle, so a Shift press does not start a resize. Only the
        // left button resizes.
        if (!SwingUtilities.isLeftMouseButton(e) || e.isShiftDown()) return;
        // 先试 AS（非Ctrl/Alt按下时），再试 XC（Ctrl/Alt按下时）
        if (!(e.isControlDown() || e.isAltDown()) && isRectVisible(RectTarget.AS)) {
            var h = hitTestHandle(e.getX(), e.getY(), widthScale, heightScale, insetsRectAS);
            if (h != ResizeHandle.NONE) {
                activeResizeTarget = RectTarget.AS;
                activeResizeHandle = h;
            }
        } else if ((e.isControlDown() || e.isAltDown()) && isRectVisible(RectTarget.XC)) {
            var h = hitTestHandle(e.getX(), e.getY(), widthScale, heightScale, insetsRectXC);
            if (h != ResizeHandle.NONE) {
                activeResizeTarget = RectTarget.XC;
                activeResizeHandle = h;
            }
        }
        if (activeResizeTarget != RectTarget.NONE) {
            // 记录本次缩放初始状态（左上与右下）
            var src = (activeResizeTarget == RectTarget.AS ? insetsRectAS : insetsRectXC);
            // A separate copy, in the Insets order top, left, bottom, right. applyResizedRect
            // writes the live Insets during the drag, so the snapshot cannot share them.
            activeResizeStartInsets = new Insets(src.top, src.left, src.bottom, src.right);
            var p = toImagePoint(e, widthScale, heightScale);
            if (p != null) activeResizeStartPoint.setLocation(p);
            // Marks the gesture as a drag, so releasing over a handle does not fire the Lua click
            // callback.
            isMouseDragged = true;
        }
    }

    /** 将缩放后的矩形坐标写回并同步到Spinner。*/
    private void applyResizedRect(@NotNull RectTarget target, int left, int top, int right, int bottom) {
        _1FCPScrollImagePanel imageScroll = tabbedImageScrollPane.getSelectedImageScroll();
        var bi = imageScroll.getBufferedImage();
        left = clamp(left, 0, bi.getWidth() - 1);
        right = clamp(right, 0, bi.getWidth() - 1);
        top = clamp(top, 0, bi.getHeight() - 1);
        bottom = clamp(bottom, 0, bi.getHeight() - 1);
        int sx = Math.min(left, right);
        int ex = Math.max(left, right);
        int sy = Math.min(top, bottom);
        int ey = Math.max(top, bottom);
        var dst = (target == RectTarget.AS ? insetsRectAS : insetsRectXC);
        dst.set(sy, sx, ey, ex);
        var spinners = (target == RectTarget.AS ? spinnerAS : spinnerXC);
        spinners[0].setValue(sx); // x1
        spinners[1].setValue(sy); // y1
        spinners[2].setValue(ex); // x2
        spinners[3].setValue(ey); // y2
        if (target == RectTarget.AS) {
            isNeedShowASRectLine = true;
        } else {
            isNeedShowXCRectLine = true;
        }
        imageScroll.getImageView().repaint();
    }

    /** 以当前鼠标位置作为角点，按手柄类型决定应更新哪条边。*/
    private void performResize(@NotNull MouseEvent e, double widthScale, double heightScale) {
        // Each drag starts from the press-time snapshot and replaces only the edges the handle
        // owns: NE sets right and top, N sets top alone. The image point comes from toImagePoint,
        // so it is already clamped.
        if (activeResizeTarget == RectTarget.NONE || activeResizeHandle == ResizeHandle.NONE) return;
        var p = toImagePoint(e, widthScale, heightScale);
        if (p == null) return;
        int left = activeResizeStartInsets.left;
        int top = activeResizeStartInsets.top;
        int right = activeResizeStartInsets.right;
        int bottom = activeResizeStartInsets.bottom;
        switch (activeResizeHandle) {
            case NW -> {
                left = p.x;
                top = p.y;
            }
            case NE -> {
                right = p.x;
                top = p.y;
            }
            case SW -> {
                left = p.x;
                bottom = p.y;
            }
            case SE -> {
                right = p.x;
                bottom = p.y;
            }
            case N -> {
                top = p.y;
            }
            case S -> {
                bottom = p.y;
            }
            case W -> {
                left = p.x;
            }
            case E -> {
                right = p.x;
            }
            default -> { /* no-op */ }
        }
        applyResizedRect(activeResizeTarget, left, top, right, bottom);
        isMouseDragged = true;
    }

    /**
     * 供监听安装类调用的核心拖动接口：优先处理记录式拖动缩放。
     * 未处于拖动缩放时返回false，由外部继续其默认逻辑（如绘制框选）。
     */
    public boolean interceptLeftMouseDrag(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
        // While a resize is running the drag is consumed here. Otherwise the pane continues with
        // its own handling, such as notOnlyLeftMouseDragged.
        if (activeResizeTarget != RectTarget.NONE) {
            performResize(e, widthScale, heightScale);
            return true;
        }
        return false;
    }

    /**
     * Ends any resize, then handles clicks. A left click with Shift whose press and release fall
     * on the same image pixel hides and zeroes AS; with Ctrl or Alt and no Shift, the same happens
     * to XC. Otherwise, a press and release with no drag, close together in time and at the same
     * view point, calls the Lua onMouseClicked callback.
     */
    private void mouseReleased(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
        int sx = (int) dragStart.getX();
        int sy = (int) dragStart.getY();
        var startImg = toImagePoint(sx, sy, widthScale, heightScale);
        var endImg = toImagePoint(e, widthScale, heightScale);
        // 结束缩放状态
        if (activeResizeTarget != RectTarget.NONE) {
            activeResizeTarget = RectTarget.NONE;
            activeResizeHandle = ResizeHandle.NONE;
        }

        if (SwingUtilities.isLeftMouseButton(e)) {
            if (e.isShiftDown() && !e.isControlDown() && !e.isAltDown() && (startImg != null) && (endImg != null) && startImg.equals(endImg)) {
                isNeedShowASRectLine = false;
                // Zeroing the Insets and the spinners resets the rectangle to (0, 0, 0, 0); the
                // spinner listener then writes the same zeros again.
                insetsRectAS.set(0, 0, 0, 0);
                spinnerAS[0].setValue(0);
                spinnerAS[1].setValue(0);
                spinnerAS[2].setValue(0);
                spinnerAS[3].setValue(0);
                repaint();
                return;
            }
            if (!e.isShiftDown() && (e.isControlDown() || e.isAltDown()) && (startImg != null) && (endImg != null) && startImg.equals(endImg)) {
                isNeedShowXCRectLine = false;
                insetsRectXC.set(0, 0, 0, 0);
                spinnerXC[0].setValue(0);
                spinnerXC[1].setValue(0);
                spinnerXC[2].setValue(0);
                spinnerXC[3].setValue(0);
                repaint();
                return;
            }
        }
        // 尝试调用onMouseClicked
        var nowTime = System.currentTimeMillis() / 100;
        if (!isMouseDragged) {
            if (nowTime - lastMouseDownTime < 3) {
                // The release must be at exactly the press point in view pixels, not merely on the
                // same image pixel.
                if (sx == e.getX() && sy == e.getY()) {
                    try {
                        LuaValue g = theLuaState.get("package").get("1func").get("callbacks").get("onMouseClicked");
                        if (g.isnil()) {
                            dialogErr("No such function 'onMouseClicked'.");
                        } else {
                            g.call(CoerceJavaToLua.coerce(e));
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        dialogErr("package['1func'].callbacks.onMouseClicked error.\n" + ee.getLocalizedMessage());
                    }
                }
            }
        }
    }

    private void mouseExited(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
    }

    private void keyTyped(@NotNull KeyEvent e, double widthScale, double heightScale) {

    }

    /**
     * Passes the key event and the macOS flag to the Lua onKeyPressed callback, then repaints the
     * image view because the callback may have changed rectangles or marks.
     */
    private void keyPressed(@NotNull KeyEvent e, double widthScale, double heightScale) {
        try {
            LuaValue g = theLuaState.get("package").get("1func").get("callbacks").get("onKeyPressed");
            if (g.isnil()) {
                dialogErr("No such function 'onKeyPressed'.");
            } else {
                g.call(CoerceJavaToLua.coerce(e), CoerceJavaToLua.coerce(isMac));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onKeyPressed error.\n" + ee.getLocalizedMessage());
        }

        if (tabbedImageScrollPane.getTabCount() > 0) {
            tabbedImageScrollPane.getSelectedImageScroll().getImageView().repaint();
        }
    }

    /**
     * Lua onKeyReleased receives only the event, and no repaint follows.
     */
    private void keyReleased(@NotNull KeyEvent e, double widthScale, double heightScale) {
        try {
            LuaValue g = theLuaState.get("package").get("1func").get("callbacks").get("onKeyReleased");
            if (g.isnil()) {
                dialogErr("No such function 'onKeyReleased'.");
            } else {
                g.call(CoerceJavaToLua.coerce(e));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onKeyReleased error.\n" + ee.getLocalizedMessage());
        }
    }

    /**
     * Magnifier panel. It stretches the current picture to its own size, then draws the optional
     * grid, a cross in the halo color of the current pixel, and a frame around the center cell.
     */
    private class ZoomImagePanel extends JPanel {
        private BufferedImage bi;
        private boolean hasImage;
        /**
         * Separate grid flag for the panel, set through setGridOn from the window's isGridOn.
         */
        private boolean isGridOn = false;

        /**
         * Keeps the reference as given. cropAndDrawZoomRect may pass boardImage, which it rewrites
         * on later moves.
         */
        public void setPicture(BufferedImage bi) {
            this.bi = bi;
            this.hasImage = true;
        }

        public ZoomImagePanel() {
            super();
            hasImage = false;
        }

        public boolean isGridOn() {
            return isGridOn;
        }

        public void setGridOn(boolean gridOn) {
            isGridOn = gridOn;
        }

        /**
         * Grid lines at each cell boundary from 1 to 23 cells; the 23rd line falls on the panel's
         * far edge.
         */
        private void drawGrid(Graphics g) {
            for (int i = 1; i <= 23; i++) {
                g.drawLine(0, i * ZOOM_CELL_SIZE, ZOOM_SIDE_LEN, i * ZOOM_CELL_SIZE);
                g.drawLine(i * ZOOM_CELL_SIZE, 0, i * ZOOM_CELL_SIZE, ZOOM_SIDE_LEN);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (hasImage) {
                // Draws the 23 x 23 picture stretched to the panel, so each image pixel fills one
                // cell while the panel has its preferred size.
                g.drawImage(bi, 0, 0, getWidth(), getHeight(), this);
                if (isGridOn) {
                    if ("dark".equals(lafColor)) {
                        g.setColor(new Color(45, 48, 52));
                    } else {
                        g.setColor(Color.LIGHT_GRAY);
                    }
                    drawGrid(g);
                }

                PosColor p = currentMousePos;
                // Using the halo color of the current pixel keeps the cross visible against that
                // pixel.
                g.setColor(new Color(p.getHaloRGB()));
                g.drawLine(CROSS_START_POS, ZOOM_HALF_SIDE_LEN, CROSS_END_POS, ZOOM_HALF_SIDE_LEN);
                g.drawLine(ZOOM_HALF_SIDE_LEN, CROSS_START_POS, ZOOM_HALF_SIDE_LEN, CROSS_END_POS);

                if ("dark".equals(lafColor)) {
                    g.setColor(Color.LIGHT_GRAY);
                } else {
                    g.setColor(new Color(75, 78, 82));
                }
                // Two vertical and two horizontal lines on the center cell's edges, each running
                // one cell past the center on both sides. At a cell size of 11 the vertical lines
                // sit at 121 and 132 and run from 110 to 143.
                g.drawLine(ZIHSPIX____X_ZCS, ZIHSPIX_M1_X_ZCS, ZIHSPIX____X_ZCS, ZIHSPIX_P2_X_ZCS);
                g.drawLine(ZIHSPIX_P1_X_ZCS, ZIHSPIX_M1_X_ZCS, ZIHSPIX_P1_X_ZCS, ZIHSPIX_P2_X_ZCS);
                g.drawLine(ZIHSPIX_M1_X_ZCS, ZIHSPIX____X_ZCS, ZIHSPIX_P2_X_ZCS, ZIHSPIX____X_ZCS);
                g.drawLine(ZIHSPIX_M1_X_ZCS, ZIHSPIX_P1_X_ZCS, ZIHSPIX_P2_X_ZCS, ZIHSPIX_P1_X_ZCS);
            }
        }
    }

    /**
     * Rotates the selected image and does nothing without a tab. Unlike the toolbar buttons, it
     * does not refresh the status text.
     */
    public void imageTurnLeft() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            tabbedImageScrollPane.getSelectedImageScroll().imageTurnLeft();
        }
    }

    public void imageTurnRight() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            tabbedImageScrollPane.getSelectedImageScroll().imageTurnRight();
        }
    }

    /**
     * 获取当前图片视图在屏幕上的坐标原点
     */
    public @Nullable Point getImagePanelOffset() {
        // getLocationOnScreen throws when the view is not showing on screen.
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getImageView().getLocationOnScreen();
        } else {
            return null;
        }
    }

    /**
     * 获取当前图片指定点的颜色，无图片时返回null
     */
    public @Nullable PosColor getColor(int x, int y) {
        // Null without an image tab; otherwise the selected tab answers for the given position.
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getColor(x, y);
        } else {
            return null;
        }
    }

    public @Nullable PosColor getPixel(int x, int y) {
        // Takes view coordinates of the selected tab, which is why onMouseTrack passes the event's
        // coordinates. Returns null without a tab.
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getPixel(x, y);
        } else {
            return null;
        }
    }

    public void setImageScale(double scale) {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            tabbedImageScrollPane.getSelectedImageScroll().setImageScale(scale);
        }
    }

    public double getImageScale() {
        // These getters return 0 without a tab, a value callers must not divide by.
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
        } else {
            return 0;
        }
    }

    public double getImageWidthScale() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getWidthScale();
        } else {
            return 0;
        }
    }

    public double getImageHeightScale() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getHeightScale();
        } else {
            return 0;
        }
    }

    public PosColor getCurrentMousePos() {
        return currentMousePos;
    }

    public JTable getResultsTable() {
        return resultsTable;
    }

    public JTable getExtraPosColorsTable() {
        return extraPosColorsTable;
    }

    public void setImageStatusTips(String tips) {
        imageStatusLeftTips.setText(tips);
    }

    public void setZoomInfoText(String info) {
        zoomInfoTextArea.setText(info);
    }

    public void setPosAXY(int x, int y) {
        // Writes the spinners, whose listener updates insetsRectAS and repaints. The show flag is
        // left unchanged.
        spinnerAS[0].setValue(x);
        spinnerAS[1].setValue(y);
    }

    public void setPosSXY(int x, int y) {
        spinnerAS[2].setValue(x);
        spinnerAS[3].setValue(y);
    }

    /**
     * Reused result objects: getPosA, getPosS, getPosX and getPosC each return the same instance
     * every time, overwritten by the next call.
     */
    private PosColor posColorA = new PosColor(0, 0, 0);

    private PosColor posColorS = new PosColor(0, 0, 0);

    private PosColor posColorX = new PosColor(0, 0, 0);

    private PosColor posColorC = new PosColor(0, 0, 0);

    /**
     * True only when main fell back to the Metal look and feel. init then uses an undecorated
     * frame with decorations drawn by Swing.
     */
    private static boolean isSupportMetalLookFeel;

    /**
     * Set from os.name in main. It decides the shortcut text, the macOS right-click variant in the
     * results table, and the flag passed to onKeyPressed.
     */
    private static boolean isMac;

    /**
     * Command-line arguments. They are opened as files after the window is shown, or forwarded to
     * an instance that is already running.
     */
    public static String[] runArgs;

    public PosColor getPosA() {
        // Top-left corner of AS as a PosColor with color 0; getPosS gives the bottom-right corner.
        // Both are read from the Insets, not from the spinners.
        posColorA.setXYRGB(insetsRectAS.left, insetsRectAS.top, 0);
        return posColorA;
    }

    public PosColor getPosS() {
        posColorS.setXYRGB(insetsRectAS.right, insetsRectAS.bottom, 0);
        return posColorS;
    }

    public void setPosXXY(int x, int y) {
        spinnerXC[0].setValue(x);
        spinnerXC[1].setValue(y);
    }

    public void setPosCXY(int x, int y) {
        spinnerXC[2].setValue(x);
        spinnerXC[3].setValue(y);
    }

    public PosColor getPosX() {
        posColorX.setXYRGB(insetsRectXC.left, insetsRectXC.top, 0);
        return posColorX;
    }

    public PosColor getPosC() {
        posColorC.setXYRGB(insetsRectXC.right, insetsRectXC.bottom, 0);
        return posColorC;
    }

    public PosColor readColorRegister(int idx) {
        // Maps a script index to a register: 0 and 10 to array element 9, 1..9 to elements 0..8,
        // and 11 and up to extra entry index - 11. Fixed slots are returned as the live objects.
        // Any other index, or one past the end of the extra list, gets a new (-1, -1, -1). Index 3
        // gives element 2; index 12 gives extra entry 1.
        if ((idx == 0) || (idx == 10)) {
            return colorRegisters[9];
        } else if (idx > 0 && idx < 10) {
            return colorRegisters[idx - 1];
        } else if (idx >= 11) {
            idx -= 11;
            if (idx < extraColorRegisters.size()) {
                return extraColorRegisters.get(idx);
            }
        }
        return new PosColor(-1, -1, -1);
    }

    public int getExtraColorRegistersCount() {
        return extraColorRegisters.size();
    }

    public void clearAllExtraColorRegisters() {
        extraColorRegisters.clear();
        extraColorRegistersString.clear();
        refreshExtraPosColorsTable(extraPosColorsTable);
    }

    public void setExtraPosColorsRegisterText(int idx, String text) {
        // idx is a 0-based position in the extra text list, not a script index. A position at or
        // past the end appends, so writing position 5 to a list of 2 stores the text at position
        // 2.
        if (extraColorRegistersString.size() > idx) {
            extraColorRegistersString.set(idx, text);
        } else {
            extraColorRegistersString.add(text);
        }
    }

    public String getExtraPosColorsRegisterText(int idx) {
        // Returns null when idx is beyond the stored extra register texts.
        if (idx < extraColorRegistersString.size()) {
            return extraColorRegistersString.get(idx);
        } else {
            return null;
        }
    }

    public void writeColorRegister(int idx, int x, int y, int rgb) {
        // Writes a register by script index. Fixed slots are updated in place, and index 10 writes
        // slot 0's element. For index 11 and up, an index inside the list replaces that entry and
        // one at or past the end appends, so writing 20 to a list of 2 creates index 13. Only
        // extra writes rebuild the extras table; the fixed rows' widgets are left to the caller.
        if ((idx == 0) || (idx == 10)) {
            colorRegisters[9].setXYRGB(x, y, rgb);
        } else if (idx > 0 && idx < 10) {
            colorRegisters[idx - 1].setXYRGB(x, y, rgb);
        } else if (idx >= 11) {
            idx -= 11;
            // The triple (-1, -1, -1) deletes the extra register and its text, shifting later
            // entries down one index.
            if (x == -1 && y == -1 && rgb == -1) {
                if (extraColorRegisters.size() > idx) {
                    extraColorRegisters.remove(idx);
                }
                if (extraColorRegistersString.size() > idx) {
                    extraColorRegistersString.remove(idx);
                }
            } else {
                if (extraColorRegisters.size() > idx) {
                    extraColorRegisters.set(idx, new PosColor(x, y, rgb));
                } else {
                    extraColorRegisters.add(new PosColor(x, y, rgb));
                }
            }

            refreshExtraPosColorsTable(extraPosColorsTable);
        }
    }

    public void writeColorRegister(int idx, int x, int y, int r, int g, int b) {
        // Same as the packed-RGB overload but with separate channels, except that index 10 falls
        // through every branch here and changes nothing.
        if (idx == 0) {
            // Slot 0 is the last array element.
            colorRegisters[9].setXYRGB(x, y, r, g, b);
        } else if (idx > 0 && idx < 10) {
            colorRegisters[idx - 1].setXYRGB(x, y, r, g, b);
        } else if (idx >= 11) {
            idx -= 11;
            // All five values at -1 is the removal request. Removing shifts every later entry and
            // text down by one index. A removal past the end is ignored.
            if (x == -1 && y == -1 && r == -1 && g == -1 && b == -1) {
                if (extraColorRegisters.size() > idx) {
                    extraColorRegisters.remove(idx);
                }
                if (extraColorRegistersString.size() > idx) {
                    extraColorRegistersString.remove(idx);
                }
            } else {
                // Prints the current list to standard output before each write.
                System.out.println(extraColorRegisters);
                if (extraColorRegisters.size() > idx) {
                    extraColorRegisters.set(idx, new PosColor(x, y, r, g, b));
                } else {
                    extraColorRegisters.add(new PosColor(x, y, r, g, b));
                }
            }
            refreshExtraPosColorsTable(extraPosColorsTable);
        }
    }

    public boolean isMarkSelected(int idx) {
        // Slot 0 is array element 9 and slots 1..9 are elements 0..8. Index 10 reads the master
        // toggle, and any other index is false.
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
        // Setting the model does not run the button's action, so no repaint is requested here.
        if (idx == 0) {
            markButtons[9].getModel().setSelected(b);
        } else if (idx > 0 && idx < 10) {
            markButtons[idx - 1].getModel().setSelected(b);
        } else if (idx == 10) {
            markButtons[10].getModel().setSelected(b);
        }
    }

    public JTextField getTextFieldWithIndex(int idx) {
        // Null for indices outside 0..9.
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
        // Shows the selected custom format's Lua file in the system file manager, with an error
        // dialog when the file cannot be located or cannot be shown.
        File moduleFile = resolveSelectedCustomFormatFile();
        if (moduleFile == null) {
            dialogErr(_1FCPUtils._LANG("UnableToLocateCustomFormatFile"));
            return;
        }

        if (!revealFileInFileManager(moduleFile)) {
            dialogErr(_1FCPUtils._LANG("UnableToRevealCustomFormatFile"));
        }
    }

    @Nullable
    private File resolveSelectedCustomFormatFile() {
        // Finds the module file of the selected custom format: entry selectedIndex + 1 of
        // package['1func'].customformats, then its __module_path, or else its __module_name with
        // dots turned into slashes plus ".lua", so "formats.touch" becomes "formats/touch.lua".
        // The path is tried relative to the working directory, then under "src". A missing piece
        // returns null, and an exception is printed and also returns null.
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
            LuaValue entry = customFormats.get(selectedIndex + 1);
            if (entry.isnil()) {
                return null;
            }
            String relativePath = null;
            LuaValue modulePath = entry.get("__module_path");
            if (!modulePath.isnil()) {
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

            File moduleFile = new File(relativePath);
            if (!moduleFile.exists()) {
                moduleFile = new File("src", relativePath);
            }
            if (!moduleFile.exists()) {
                return null;
            }
            // The canonical form resolves "." and ".." parts before the path is handed to the file
            // manager.
            return moduleFile.getCanonicalFile();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean revealFileInFileManager(File file) {
        // Windows opens Explorer with the file selected, macOS runs open -R, and other desktops
        // open the parent folder through Desktop. True means the command was launched, not that a
        // window appeared. False means no method applied or an IOException was thrown.
        try {
            if (SystemInfo.isWindows) {
                new ProcessBuilder("explorer.exe", "/select," + file.getAbsolutePath()).start();
                return true;
            } else if (SystemInfo.isMacOS) {
                new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
                return true;
            } else if (Desktop.isDesktopSupported()) {
                File parent = file.getParentFile();
                Desktop.getDesktop().open(parent != null ? parent : file);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setColorLabelColor(int idx, int c) {
        // c is a packed RGB value; new Color(int) makes the color opaque.
        if (idx == 0) {
            colorLabels[9].setBackground(new Color(c));
        } else if (idx > 0 && idx < 10) {
            colorLabels[idx - 1].setBackground(new Color(c));
        }
    }

    public void clearColorLabelColor(int idx) {
        if (idx == 0) {
            colorLabels[9].setBackground(mp.getBackground());
        } else if (idx > 0 && idx < 10) {
            colorLabels[idx - 1].setBackground(mp.getBackground());
        }
    }

    public PosColor getColorLabelColor(int idx) {
        // The position fields are 0. The color comes from Color.getRGB, which includes the alpha
        // byte, so an opaque label returns 0xFFrrggbb, a negative int. Any other index gives color
        // 0.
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

    public void print(String s) {
        // Callable from any thread. The append runs later on the event thread, in call order, and
        // moving the caret to the end scrolls the view to the new text.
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

    public _1FCPLuaEditor getTheEditor() {
        // Creates an untitled tab when none exists, marks it saved and attaches the editor
        // shortcuts, so callers always receive an editor.
        if (luaEditors.getTabCount() < 1) {
            luaEditors.addTabEx(_1FCPUtils._LANG("Untitled"), (String) null).saveDone();
            luaEditors.setSelectedIndex(0);
            luaEditors.getSelectedEditor().addKeyListener(editorKeyAdapter);
            return luaEditors.getSelectedEditor();
        } else {
            return luaEditors.getSelectedEditor();
        }
    }

    private void clearButtonsCallback(int idx) {
        // Converts the array index of the clicked button to the script slot: 0..8 become 1..9, 9
        // becomes 0, 10 (Clear All) stays 10, and any other value becomes -1. Clicking "Clear 3",
        // element 2, sends 3. A missing Lua callback shows an error.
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
            LuaValue onClearButtonClick = _G.get("package").get("1func").get("callbacks").get("onClearButtonClick");
            if (onClearButtonClick.isnil()) {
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
        // Same array-to-slot conversion as clearButtonsCallback. Text fields exist only for 0..9,
        // so 10 does not occur here.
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
            if (onTextFieldDoubleClick.isnil()) {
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
        // Same conversion; the key event goes to Lua along with the slot.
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
            if (onTextFieldKeyPressed.isnil()) {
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
        // Same conversion, for a double click on a color swatch.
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
            if (onColorLabelDoubleClick.isnil()) {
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
        // Converts a table row to a script index: row 0 is 11 and row 2 is 13, the numbering
        // readColorRegister uses for extras.
        int index = idx + 11;
        try {
            Globals _G = theLuaState;
            LuaValue onExtraColorLabelClick = _G.get("package").get("1func").get("callbacks").get("onExtraColorLabelClick");
            if (onExtraColorLabelClick.isnil()) {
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
        // Same row-to-index conversion, for a double click on the swatch column.
        int index = idx + 11;
        try {
            Globals _G = theLuaState;
            LuaValue onExtraColorLabelDoubleClick = _G.get("package").get("1func").get("callbacks").get("onExtraColorLabelDoubleClick");
            if (onExtraColorLabelDoubleClick.isnil()) {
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
        // Same conversion, for a double click on the text column.
        int index = idx + 11;
        try {
            Globals _G = theLuaState;
            LuaValue onExtraPosColorFieldDoubleClick = _G.get("package").get("1func").get("callbacks").get("onExtraPosColorFieldDoubleClick");
            if (onExtraPosColorFieldDoubleClick.isnil()) {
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
        // Same conversion; the key event is passed along with the index.
        int index = idx + 11;
        try {
            Globals _G = theLuaState;
            LuaValue onExtraPosColorFieldKeyPressed = _G.get("package").get("1func").get("callbacks").get("onExtraPosColorFieldKeyPressed");
            if (onExtraPosColorFieldKeyPressed.isnil()) {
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
        // Same conversion as clearButtonsCallback, for a single click on a swatch.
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
            if (onColorLabelClick.isnil()) {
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
        // Lua callback for the Config button next to the custom format chooser. It is called with
        // no arguments.
        try {
            Globals _G = theLuaState;
            LuaValue onConfButtonClick = _G.get("package").get("1func").get("callbacks").get("onConfButtonClick");
            if (onConfButtonClick.isnil()) {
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
        // Lua callback for the generate-code button.
        try {
            Globals _G = theLuaState;
            LuaValue onMakeScriptsButtonClick = _G.get("package").get("1func").get("callbacks").get("onMakeScriptsButtonClick");
            if (onMakeScriptsButtonClick.isnil()) {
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
        // The callback value is cast to LuaFunction. Any other value, nil included, raises
        // ClassCastException, which the catch block reports.
        try {
            Globals _G = theLuaState;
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
        // Same cast for the right-click callback, which receives the event along with the clicked
        // row and column.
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

    private ScriptEngineManager createScriptEngineManager() {
        // Registers the LuaJ script engine factory on a new manager under each of the factory's
        // names, extensions and MIME types.
        ScriptEngineManager manager = new ScriptEngineManager();
        LuaScriptEngineFactory luaEngineFactory = new LuaScriptEngineFactory();
        for (Object ext : luaEngineFactory.getExtensions()) manager.registerEngineExtension((String) ext, luaEngineFactory);
        for (Object mty : luaEngineFactory.getMimeTypes()) manager.registerEngineMimeType((String) mty, luaEngineFactory);
        for (Object name : luaEngineFactory.getNames()) manager.registerEngineName((String) name, luaEngineFactory);
        return manager;
    }

    private void initJSEngine() {
        // Creates the engine named "nashorn", exposes a _1FCPScriptUtils for this window as
        // SZUtils, and evaluates scripts/init.js from the working directory. Any failure shows an
        // error and exits the process.
        ScriptEngineManager manager = createScriptEngineManager();
        jsEngine = manager.getEngineByName("nashorn");
        try {
            jsEngine.put("SZUtils", new _1FCPScriptUtils(this));
        } catch (AWTException e) {
            e.printStackTrace();
            dialogErr("Init failed..");
            System.exit(0);
        }
        try {
            try (FileReader initScript = new FileReader("scripts/init.js")) {
                jsEngine.eval(initScript);
            }
        } catch (IOException e) {
            e.printStackTrace();
            dialogErr("'scripts/init.js' not found.");
            System.exit(0);
        } catch (ScriptException e) {
            e.printStackTrace();
            dialogErr("Invalid script 'scripts/init.js'.");
            System.exit(0);
        }
    }

    /** The bytes of a Lua string argument, from its offset and of its length. */
    static byte[] luaBytes(LuaValue arg) {
        // Copies the raw bytes of the string's slice of its backing array without character
        // decoding, so binary data such as PNG files passes through unchanged.
        LuaString s = arg.checkstring();
        return Arrays.copyOfRange(s.m_bytes, s.m_offset, s.m_offset + s.m_length);
    }

    private void initTheLuaState() throws AWTException {
        // Registers the window's functions as globals in the shared state, adds byte-string
        // helpers to the string table, and exposes _1func and _1Func before running
        // /scripts/main.lua. The registrations come first so main.lua can call them. An exception
        // here makes init exit.
        Globals _G = _1FCPUtils.sharedLuaState();
        theLuaState = _G;
        // Gives Lua the image tab pane, and below it the editor tab pane, as Java objects, so
        // scripts can call their methods directly.
        _G.set("getImagesTabPane", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return CoerceJavaToLua.coerce(tabbedImageScrollPane);
            }
        });
        _G.set("getEditorsTabPane", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return CoerceJavaToLua.coerce(luaEditors);
            }
        });
        // Reports the show flag, not whether the rectangle has any size.
        _G.set("isASRectShow", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(isNeedShowASRectLine);
            }
        });
        _G.set("isXCRectShow", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(isNeedShowXCRectLine);
            }
        });
        // The Lua string's bytes go to the pasteboard unchanged.
        _G.set("writePasteboard", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                _1FCPUtils.writePasteboard(luaBytes(arg));
                return LuaValue.NONE;
            }
        });
        // Returns the pasteboard contents as a Lua value.
        _G.set("readPasteboard", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(_1FCPUtils.readPasteboard());
            }
        });
        // Runs the Screenshot button's action, including its session check and worker thread.
        // doClick does nothing while the button is disabled by a capture in progress.
        _G.set("capture", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                captureButton.doClick();
                return LuaValue.NONE;
            }
        });
        // Decodes image bytes, scales the image by the factor and returns PNG bytes. A
        // NullPointerException while loading or scaling is reported as invalid image data; any
        // other failure is reported as data that cannot be accessed.
        _G.set("scaleImageData", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                byte[] inputData = luaBytes(arg1);
                double scale = arg2.checknumber().todouble();
                try {
                    var bs = new ByteArrayOutputStream();
                    var imOut = ImageIO.createImageOutputStream(bs);
                    var bi = _1FCPUtils.loadImage(inputData);
                    var scaledImage = _1FCPUtils.scaleImage(bi, scale);
                    ImageIO.write(scaledImage, "png", imOut);
                    return LuaValue.valueOf(bs.toByteArray());
                }
                catch (NullPointerException e) {
                    throw new LuaError("Error in 'scaleImageData': invalid image data.");
                }
                catch (Exception e) {
                    throw new LuaError("Error in 'scaleImageData': the data cannot be accessed.");
                }
            }
        });
        _G.set("thresholdImageData", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                byte[] inputData = luaBytes(arg1);

                int threshold = arg2.checknumber().toint();
                boolean useOtsu;
                // A negative threshold selects Otsu's method, with 0 passed as the fixed value: -1
                // runs Otsu, while 128 thresholds at 128.
                if (threshold < 0) {
                    useOtsu = true;
                }
                else {
                    useOtsu = false;
                }
                try {
                    var bs = new ByteArrayOutputStream();
                    var imOut = ImageIO.createImageOutputStream(bs);
                    var bi = _1FCPUtils.loadImage(inputData);
                    var thresholdImage = _1FCPUtils.thresholdWithOpenCVStyle(bi, Math.max(threshold, 0), useOtsu);
                    ImageIO.write(thresholdImage, "png", imOut);
                    return LuaValue.valueOf(bs.toByteArray());
                }
                catch (Exception e) {
                    throw new LuaError("Error in 'thresholdImageData': the data cannot be accessed.");
                }
            }
        });
        // Binarizes image bytes using a color list. The options table carries named flags, and its
        // array part holds entries {color, value}: similarities in csim_mode, color offsets
        // otherwise. csim_algorithm 1 selects Manhattan, 2 Euclidean, and anything else the
        // default. The result is PNG bytes.
        _G.set("binaryzationImageData", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                byte[] inputData = luaBytes(arg1);
                var tab = arg2.checktable();
                boolean isWhiteBackground = tab.get("white_background").toboolean();
                boolean isCSimMode = tab.get("csim_mode").toboolean();
                Function<BufferedImage, BufferedImage> binaryzation;
                if (isCSimMode) {
                    ColorSimilarityAlgorithm colorSimilarityAlgorithm;
                    if (tab.get("csim_algorithm").isint()) {
                        switch (tab.get("csim_algorithm").toint()) {
                            case 1 -> colorSimilarityAlgorithm = ColorSimilarityAlgorithm.Manhattan;
                            case 2 -> colorSimilarityAlgorithm = ColorSimilarityAlgorithm.Euclidean;
                            default -> colorSimilarityAlgorithm = ColorSimilarityAlgorithm.Default;
                        }
                    }
                    else {
                        colorSimilarityAlgorithm = ColorSimilarityAlgorithm.Default;
                    }
                    Vector<ColorSim> colorSims = new Vector<>();
                    // tab.length() counts only the array part, so the named options are not read
                    // as color entries.
                    for (int i = 1; i <= tab.length(); i++) {
                        int color = tab.get(i).get(1).toint();
                        int sim = tab.get(i).get(2).toint();
                        colorSims.add(new ColorSim(color, sim));
                    }
                    binaryzation = new Function<BufferedImage, BufferedImage>() {
                        @Override
                        public BufferedImage apply(BufferedImage bi) {
                            return _1FCPUtils.binaryzationCS(
                                    bi,
                                    colorSims,
                                    colorSimilarityAlgorithm,
                                    isWhiteBackground);
                        }
                    };
                }
                else {
                    Vector<ColorOffset> colorOffsets = new Vector<>();
                    for (int i = 1; i <= tab.length(); i++) {
                        int color = tab.get(i).get(1).toint();
                        int offset = tab.get(i).get(2).toint();
                        colorOffsets.add(new ColorOffset(color, offset));
                    }
                    binaryzation = new Function<BufferedImage, BufferedImage>() {
                        @Override
                        public BufferedImage apply(BufferedImage bi) {
                            return _1FCPUtils.binaryzationCO(
                                    bi,
                                    colorOffsets,
                                    isWhiteBackground);
                        }
                    };
                }
                try {
                    var bs = new ByteArrayOutputStream();
                    var imOut = ImageIO.createImageOutputStream(bs);
                    var bi = _1FCPUtils.loadImage(inputData);
                    ImageIO.write(binaryzation.apply(bi), "png", imOut);
                    return LuaValue.valueOf(bs.toByteArray());
                }
                catch (NullPointerException e) {
                    throw new LuaError("Error in 'binaryzationImageData': invalid image data.");
                }
                catch (Exception e) {
                    throw new LuaError("Error in 'binaryzationImageData': the data cannot be accessed.");
                }
            }
        });
        // Opens image bytes as a new tab named by the second argument. When that argument is
        // absent, the name is "IMG_" plus a 17-digit timestamp and ".png".
        _G.set("loadImageData", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                try {
                    LocalDateTime currentDateTime = LocalDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
                    String formattedDateTime = currentDateTime.format(formatter);
                    String fileName = arg2.optjstring(String.format("IMG_%s.png", formattedDateTime));
                    tabbedImageScrollPane.addTabEx(fileName,
                            _1FCPUtils.loadImage(luaBytes(arg1)));
                }
                catch (NullPointerException e) {
                    throw new LuaError("Error in 'loadImageData': invalid image data.");
                }
                catch (Exception e) {
                    throw new LuaError("Error in 'loadImageData': the data cannot be accessed.");
                }
                return LuaValue.NONE;
            }
        });
        // Opens an image file as a new tab titled with its file name. A NullPointerException while
        // loading is reported as an invalid image file.
        _G.set("loadImageFile", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                try {
                    File f = new File(arg.checkjstring());
                    tabbedImageScrollPane
                            .addTabEx(f.getName(), _1FCPUtils.loadImage(f));
                }
                catch (IOException e) {
                    throw new LuaError("Error in 'loadImageFile': file cannot be accessed.");
                }
                catch (NullPointerException e) {
                    throw new LuaError("Error in 'loadImageFile': invalid image file.");
                }
                return LuaValue.NONE;
            }
        });
        // Crops the selected image by inclusive corners and returns compact PNG bytes. Left 10,
        // top 20, right 19, bottom 29 make a 10 x 10 crop. Corners outside the image make
        // getSubimage throw, and that becomes a LuaError.
        _G.set("getRectPNGData", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int left = args.checkint(1);
                int top = args.checkint(2);
                int right = args.checkint(3);
                int bottom = args.checkint(4);
                try {
                    var sub = tabbedImageScrollPane
                            .getSelectedImageScroll()
                            .getBufferedImage()
                            .getSubimage(left, top, right - left + 1, bottom - top + 1);
                    return LuaValue.valueOf(writeMaxCompressedPng(sub));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'getRectPNGData': " + e.getLocalizedMessage());
                }
            }
        });
        // Same crop and PNG encoding, returned as a hex string.
        _G.set("getRectPNGDataHex", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int left = args.checkint(1);
                int top = args.checkint(2);
                int right = args.checkint(3);
                int bottom = args.checkint(4);
                try {
                    var sub = tabbedImageScrollPane
                            .getSelectedImageScroll()
                            .getBufferedImage()
                            .getSubimage(left, top, right - left + 1, bottom - top + 1);
                    var png = writeMaxCompressedPng(sub);
                    return LuaValue.valueOf(_1FCPUtils.readInputStreamBytesHexString(new ByteArrayInputStream(png)));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'getRectPNGDataHex': " + e.getLocalizedMessage());
                }
            }
        });
        // Returns a JPEG crop as hex. The fifth argument is the quality from 0 to 1, 0.8 by
        // default. The crop is redrawn into a new RGB image first, since JPEG has no alpha
        // channel, or into a premultiplied ARGB image when the source is premultiplied.
        _G.set("getRectJPEGDataHex", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int left = args.checkint(1);
                int top = args.checkint(2);
                int right = args.checkint(3);
                int bottom = args.checkint(4);
                double quality = args.optdouble(5, 0.80d);
                var bs = new ByteArrayOutputStream();
                try {
                    var out = ImageIO.createImageOutputStream(bs);
                    var image = tabbedImageScrollPane.getSelectedImageScroll().getBufferedImage()
                            .getSubimage(left, top, right - left + 1, bottom - top + 1);
                    BufferedImage compressedImage = null;
                    if (image.isAlphaPremultiplied()) {
                        compressedImage = new BufferedImage(right - left + 1, bottom - top + 1, BufferedImage.TYPE_INT_ARGB_PRE);
                    }
                    else {
                        compressedImage = new BufferedImage(right - left + 1, bottom - top + 1, BufferedImage.TYPE_INT_RGB);
                    }
                    var g = compressedImage.getGraphics();
                    g.drawImage(image, 0, 0, null);
                    g.dispose();
                    var writer = ImageIO.getImageWritersByFormatName("JPEG").next();
                    writer.setOutput(out);
                    var param = writer.getDefaultWriteParam();
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality((float) quality);
                    writer.write(null, new IIOImage(compressedImage, null, null), param);
                    return LuaValue.valueOf(_1FCPUtils.readInputStreamBytesHexString(new ByteArrayInputStream(bs.toByteArray())));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'getRectJPEGDataHex': " + e.getLocalizedMessage());
                }
            }
        });
        // Unlike base64Decode, a failure here returns nil instead of raising an error.
        _G.get("string").set("base64Encode", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                try {
                    return LuaValue.valueOf(Base64.encode(luaBytes(arg)));
                }
                catch (Exception e) {
                    return LuaValue.NIL;
                }
            }
        });
        // Decodes Base64 text to raw bytes; invalid input raises a LuaError.
        _G.get("string").set("base64Decode", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                try {
                    return LuaValue.valueOf(Base64.decode(arg.checkjstring()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'base64Decode': the contents is not in valid Base64 scheme.");
                }
            }
        });
        // Hex-encodes each byte as two digits, with the prefix placed before each pair. Bytes 0x0A
        // 0xFF with prefix "0x" give "0x0a0xff". With capital set, the whole result is uppercased,
        // prefix included, giving "0X0A0XFF".
        _G.get("string").set("toHex", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue str, LuaValue capital, LuaValue prefix) {
                byte[] s = luaBytes(str);
                boolean cap = capital.optboolean(false);
                String pre = prefix.optjstring("");
                var sb = new StringBuilder();
                for (byte aSrc : s) {
                    int v = aSrc & 0xFF;
                    String hv = Integer.toHexString(v);
                    sb.append(pre);
                    if (hv.length() < 2) {
                        sb.append(0);
                    }
                    sb.append(hv);
                }
                if (cap) {
                    return LuaValue.valueOf(sb.toString().toUpperCase());
                }
                else {
                    return LuaValue.valueOf(sb.toString());
                }
            }
        });
        // Decodes hex digits two at a time and skips spaces. "0a ff" gives 0x0A 0xFF. Any
        // character other than a hex digit or a space raises an error. A final unpaired digit is
        // dropped, so "abc" gives the single byte 0xAB.
        _G.get("string").set("fromHex", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                byte[] s = luaBytes(arg);
                byte[] w = new byte[2];
                var baos = new ByteArrayOutputStream();
                boolean leftByte = true;
                try {
                    for (final byte b : s) {
                        boolean b_isNotSpace = b != 0x20;
                        if (b_isNotSpace) {
                            boolean b_isHexChar =
                                    (b >= 0x30 && b <= 0x39) || (b >= 0x41 && b <= 0x46) || (b >= 0x61 && b <= 0x66);
                            if (!b_isHexChar) {
                                throw new LuaError("Error in 'fromHex': the contents is not xdigit string");
                            }
                            else {
                                if (leftByte) {
                                    w[0] = b;
                                    leftByte = false;
                                }
                                else {
                                    w[1] = b;
                                    baos.write((byte) Integer.parseInt(new String(w), 16));
                                    leftByte = true;
                                }
                            }
                        }
                    }
                    return LuaValue.valueOf(baos.toByteArray());
                }
                catch (LuaError e) {
                    throw e;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'fromHex': " + e.getLocalizedMessage());
                }
            }
        });
        // Joins the string forms of the arguments with tabs and ends with a newline, like print.
        // With no arguments nothing is appended.
        _G.set("printLog", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= args.narg(); i++) {
                    sb.append(args.arg(i).tojstring());
                    if (i != args.narg()) {
                        sb.append("\t");
                    }
                    else {
                        sb.append("\n");
                    }
                }
                mainWnd.print(sb.toString());
                return LuaValue.NONE;
            }
        });
        // Base URL of the connected device, or nil before any connection.
        _G.set("getConnectedDeviceAPI", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                if (connectedDeviceIP != null && connectedDevicePort != 0) {
                    return LuaValue.valueOf("http://" + connectedDeviceIP + ":" + connectedDevicePort);
                }
                else {
                    return LuaValue.NIL;
                }
            }
        });
        // Runs a script on the device from Lua. It checks the session, builds the log-redirect
        // prefix, checks syntax on the device, and then either spawns prefix plus script directly
        // when no file name is given, or uploads the script under that name and spawns the prefix
        // plus a dofile of it. Returns true when the spawn is accepted; failures print a message
        // and return false.
        _G.set("uploadScriptAndRun", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                try {
                    if (TSCheckAuth()) {
                        String nloginjectstr = getNLogInjectionDefine();
                        // An empty prefix means the device address could not be reached from this
                        // machine.
                        if (nloginjectstr.equals("")) {
                            print(_1FCPUtils._LANG("ConnectionError") + "\n");
                            return LuaValue.valueOf(false);
                        }
                        String script = arg1.tostring().tojstring();
                        String fileName = arg2.optjstring("");
                        var p = XXTSyntaxCheck(script);
                        if (p.getLeft()) {
                            if (fileName.equals("")) {
                                if (!SpawnScript(String
                                        .format("%s sys.msleep(1) %s", nloginjectstr, script)
                                        .getBytes(StandardCharsets.UTF_8))) {
                                    print(_1FCPUtils._LANG("UnableToRunScriptAgain") + "\n");
                                    return LuaValue.valueOf(false);
                                }
                                return LuaValue.valueOf(true);
                            }
                            else {
                                boolean upres = XXTUploadScript(fileName, script
                                        .getBytes(StandardCharsets.UTF_8));
                                if (upres) {
                                    // Double quotes in the file name are escaped so the name stays
                                    // inside the Lua string of the dofile call.
                                    if (!SpawnScript(String
                                            .format("%s sys.msleep(1) XXT_HOME_PATH = XXT_HOME_PATH or '/var/mobile/Media/1ferver' dofile(XXT_HOME_PATH..\"/lua/scripts/%s\")",
                                                    nloginjectstr,
                                                    fileName.replace("\"", "\\\""))
                                            .getBytes("UTF-8"))) {
                                        print(_1FCPUtils._LANG("UnableToRunScriptAgain") + "\n");
                                        return LuaValue.valueOf(false);
                                    }
                                    return LuaValue.valueOf(true);
                                }
                                else {
                                    print(_1FCPUtils._LANG("UploadFailure") + "\n");
                                    return LuaValue.valueOf(false);
                                }
                            }
                        }
                        else {
                            // A failed check prints the device's detail text in the log.
                            print(_1FCPUtils._LANG("Error") + String.format(": %s\n", p.getRight()));
                            return LuaValue.valueOf(false);
                        }
                    }
                    else {
                        return LuaValue.valueOf(false);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    print(_1FCPUtils._LANG("UnknownError") + ": #11154\n");
                    return LuaValue.valueOf(false);
                }
            }
        });
        // Returns a table {width, height} for the selected image, or {0, 0} when there is no image
        // tab.
        _G.set("getImageSize", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                LuaValue[] vs = new LuaValue[2];
                if (tabbedImageScrollPane.getTabCount() > 0) {
                    BufferedImage bi = tabbedImageScrollPane.getSelectedImageScroll().getBufferedImage();
                    vs[0] = LuaValue.valueOf(bi.getWidth());
                    vs[1] = LuaValue.valueOf(bi.getHeight());
                }
                else {
                    vs[0] = LuaValue.valueOf(0);
                    vs[1] = LuaValue.valueOf(0);
                }
                return LuaValue.listOf(vs);
            }
        });
        // Config setters raise a LuaError when the write fails; the matching getters below return
        // the given default instead.
        _G.set("configSetString", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue value) {
                try {
                    _1FCPUtils.configSetString(section.checkjstring(), key.checkjstring(), value.checkjstring());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("'configSetString' failed.\n" + e.getLocalizedMessage());
                }
                return LuaValue.NONE;
            }
        });
        // Any failure, including a non-string argument, returns the default value exactly as it
        // was passed.
        _G.set("configOptString", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue defaultValue) {
                try {
                    return LuaValue.valueOf(_1FCPUtils
                            .configOptString(section.checkjstring(), key.checkjstring(), defaultValue.checkjstring()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return defaultValue;
                }
            }
        });
        _G.set("configSetBoolean", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue value) {
                try {
                    _1FCPUtils.configSetBoolean(section.checkjstring(), key.checkjstring(), value.checkboolean());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("'configSetBoolean' failed.\n" + e.getLocalizedMessage());
                }
                return LuaValue.NONE;
            }
        });
        _G.set("configOptBoolean", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue defaultValue) {
                try {
                    return LuaValue.valueOf(_1FCPUtils
                            .configOptBoolean(section.checkjstring(), key.checkjstring(), defaultValue.checkboolean()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return defaultValue;
                }
            }
        });
        _G.set("configSetInteger", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue value) {
                try {
                    _1FCPUtils.configSetInteger(section.checkjstring(), key.checkjstring(), value.checkint());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("'configSetInteger' failed.\n" + e.getLocalizedMessage());
                }
                return LuaValue.NONE;
            }
        });
        _G.set("configOptInteger", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue defaultValue) {
                try {
                    return LuaValue.valueOf(_1FCPUtils
                            .configOptInteger(section.checkjstring(), key.checkjstring(), defaultValue.checkint()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return defaultValue;
                }
            }
        });
        _G.set("configSetDouble", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue value) {
                try {
                    _1FCPUtils.configSetDouble(section.checkjstring(), key.checkjstring(), value.checkdouble());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("'configSetDouble' failed.\n" + e.getLocalizedMessage());
                }
                return LuaValue.NONE;
            }
        });
        _G.set("configOptDouble", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue defaultValue) {
                try {
                    return LuaValue.valueOf(_1FCPUtils
                            .configOptDouble(section.checkjstring(), key.checkjstring(), defaultValue.checkdouble()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return defaultValue;
                }
            }
        });
        // Builds and shows a configuration dialog anchored at the Config button. Each row is
        // {label, value, [choices], [flag]}. A boolean value makes a boolean row. A number adds a
        // double and, with a choices table, the list of doubles and the flag. Any other value adds
        // its string form, plus optional string choices and the flag. The result table maps each
        // key to a boolean or to the string form of its value.
        _G.set("dialogConfig", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1,
                                 LuaValue arg2) {
                ArrayList<ArrayList<Object>> data = new ArrayList<>();
                LuaTable tab = arg2.checktable();
                if (tab != null) {
                    for (int i = 1; i <= tab.length(); i++) {
                        LuaTable tr = tab.get(i).checktable();
                        if (tr != null) {
                            ArrayList<Object> row = new ArrayList<>();
                            row.add(tr.get(1).tojstring());
                            if (tr.get(2).isboolean()) {
                                row.add(tr.get(2).checkboolean());
                            }
                            else if (tr.get(2).isnumber()) {
                                row.add(tr.get(2).checkdouble());
                                if (tr.get(3).istable()) {
                                    LuaTable vt = (LuaTable) tr.get(3);
                                    Vector<Double> vl = new Vector<>();
                                    for (int i1 = 1; i1 <= vt.length(); i1++) {
                                        vl.add(vt.get(i1).todouble());
                                    }
                                    row.add(vl);
                                    row.add(tr.get(4).toboolean());
                                }
                            }
                            else {
                                row.add(tr.get(2).tojstring());
                                if (tr.get(3).istable()) {
                                    LuaTable vt = (LuaTable) tr.get(3);
                                    Vector<String> vl = new Vector<>();
                                    for (int i1 = 1; i1 <= vt.length(); i1++) {
                                        vl.add(vt.get(i1).tojstring());
                                    }
                                    row.add(vl);
                                    row.add(tr.get(4).toboolean());
                                }
                            }
                            data.add(row);
                        }
                    }
                    Map<String, Object> hm = _1FCPCFConfWnd.showCFConfDialog(confCFButton, arg1.checkjstring(), data);
                    LuaTable ret = new LuaTable();
                    for (String key : hm.keySet()) {
                        if (hm.get(key) instanceof Boolean) {
                            ret.set(key, LuaValue.valueOf((Boolean) hm.get(key)));
                        }
                        else {
                            ret.set(key, hm.get(key).toString());
                        }
                    }
                    return ret;
                }
                else {
                    throw new LuaError("'dialogConfig' error.");
                }
            }
        });
        // Builds a read-only DefaultTableModel from nested Lua tables of rows and column names.
        // cvt converts nested tables recursively and turns any other value into its string form.
        _G.set("createTableDataModel", new TwoArgFunction() {

            private Vector<Object> cvt(LuaValue arg) {
                LuaTable t = (LuaTable) arg;
                Vector<Object> v = new Vector<>();
                for (int i = 1; i <= t.length(); i++) {
                    if (t.get(i).istable()) {
                        v.add(cvt(t.get(i)));
                    }
                    else {
                        v.add(t.get(i).tojstring());
                    }
                }
                return v;
            }

            @Override
            public LuaValue call(LuaValue arg1,
                                 LuaValue arg2) {
                Vector<Object> rows = cvt(arg1.checktable());
                Vector<Object> columnNames = cvt(arg2.checktable());
                return CoerceJavaToLua.coerce(new DefaultTableModel((Vector) rows, columnNames) {
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                });
            }

        });
        // Exposes a _1FCPScriptUtils bound to this window; the Lua chunk after it makes _1Func an
        // alias.
        _G.set("_1func", CoerceJavaToLua.coerce(new _1FCPScriptUtils(mainWnd)));
        _G.load("_1Func = _1func").call();
        // main.lua is loaded last, after every global above exists.
        var chunk = _G.load("doResFile('/scripts/main.lua')", "/scripts/main.lua");
        chunk.call();
    }

    private void initSchemeState() throws FileNotFoundException{

        // Creates a JScheme interpreter whose string and log procedures print through this window,
        // then loads scripts/init.scm from the working directory. concat and log-print read their
        // arguments as the list in args[0]; log-print joins them with tabs and ends with a
        // newline.
        JScheme jscm = new JScheme();
        jscm.setGlobalValue("concat", new Procedure(0, 100){
            @Override
            public Object apply(Object[] args) {
                StringBuilder sb = new StringBuilder();
                jsint.Pair jspr = (jsint.Pair)args[0];
                for(int i = 0; i < jspr.length(); i++){
                    sb.append(jspr.nth(i));
                }
                return sb.toString();
            }
        });

        jscm.setGlobalValue("log-newline", new Procedure(0, 0){
            @Override
            public Object apply(Object[] args) {
                mainWnd.print("\n");
                return null;
            }
        });

        jscm.setGlobalValue("log-write", new Procedure(1, 1){
            @Override
            public Object apply(Object[] args) {
                mainWnd.print(args[0].toString());
                return null;
            }
        });

        jscm.setGlobalValue("log-print", new Procedure(0, 100){
            @Override
            public Object apply(Object[] args) {
                StringBuilder sb = new StringBuilder();
                jsint.Pair jspr = (jsint.Pair)args[0];
                for(int i = 0; i < jspr.length(); i++){
                    sb.append(jspr.nth(i));
                    if (i != (jspr.length()-1)){
                        sb.append("\t");
                    }else{
                        sb.append("\n");
                    }
                }
                mainWnd.print(sb.toString());
                return null;
            }
        });
        jscm.load(new FileReader("scripts/init.scm"));
    }

    private byte[] writeMaxCompressedPng(BufferedImage subImage) throws IOException{

        // PNG-encodes an image for the smallest output. Quality 0 selects the PNG writer's
        // strongest compression, and stripPngAncillaryChunks then drops the metadata chunks.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try(ImageOutputStream imOut = ImageIO.createImageOutputStream(raw)){
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
            if(!writers.hasNext()){
                throw new IOException("No PNG writer available");
            }
            ImageWriter writer = writers.next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            if(param.canWriteCompressed()){
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(param.getCompressionTypes()[0]);
                // For the standard PNG writer a lower quality means a higher deflate level; the
                // pixels stay lossless.
                param.setCompressionQuality(0f);
            }
            writer.setOutput(imOut);
            writer.write(null, new IIOImage(subImage, null, null), param);
            writer.dispose();
        }

        return stripPngAncillaryChunks(raw.toByteArray());
    }

    private byte[] stripPngAncillaryChunks(byte[] pngBytes) throws IOException{

        // Copies a PNG, keeping only the chunk types listed in isCriticalOrNeededChunk. Each chunk
        // is read as a 4-byte length, a 4-byte type, the data and a 4-byte CRC. Kept chunks are
        // written back unchanged along with their CRC, since their bytes are not altered. Copying
        // stops after IEND, so any trailing bytes are discarded.
        try(DataInputStream in =
                    new DataInputStream(new ByteArrayInputStream(pngBytes));
            ByteArrayOutputStream bout =
                    new ByteArrayOutputStream(pngBytes.length);
            DataOutputStream out = new DataOutputStream(bout)){
            byte[] signature = new byte[8];
            in.readFully(signature);
            out.write(signature);
            while(true){
                int length = in.readInt();
                byte[] typeBytes = new byte[4];
                in.readFully(typeBytes);
                String type = new String(typeBytes, StandardCharsets.ISO_8859_1);
                byte[] data = new byte[length];
                in.readFully(data);
                int crc = in.readInt();
                if(isCriticalOrNeededChunk(type)){
                    out.writeInt(length);
                    out.write(typeBytes);
                    out.write(data);
                    out.writeInt(crc);
                }
                if("IEND".equals(type)){
                    break;
                }
            }
            return bout.toByteArray();
        }
    }

    private boolean isCriticalOrNeededChunk(String type){
        // The four critical chunks, plus tRNS, which carries the transparency that the pixels
        // need.
        return "IHDR".equals(type) ||
                "PLTE".equals(type) ||
                "IDAT".equals(type) ||
                "IEND".equals(type) ||
                "tRNS".equals(type);
    }

    private void createLogServer(){
        // Starts the log receiver on a random port from 41000 to 60000, retrying until one binds,
        // and stores the port for getNLogInjectionDefine. /nLog prints each posted body to the log
        // view and answers "ok". /XXTDo.lua serves a script from the classpath. Handlers run on
        // the server's own thread, which is why they write through print.
        boolean success = false;
        HttpServer hs = null;
        int boundPort = 0;
        while(!success){
            // Math.random() * 19001 is below 19001, so the cast gives 0..19000 and the port falls
            // in 41000..60000.
            int port = (int)(41000.0 + Math.random() * 19001.0);
            try{
                hs = HttpServer.create(new InetSocketAddress(port), 1);
                success = true;
                boundPort = port;
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        logServer = hs;
        logServerPort.set(boundPort);

        System.out.println(boundPort);

        hs.createContext("/nLog", new HttpHandler(){
            public void handle(HttpExchange httpExchange) throws IOException{
                InputStream is = httpExchange.getRequestBody();
                mainWnd.print(_1FCPUtils.readInputStreamString(is, "UTF-8") + "\n");
                String response = "ok";
                // The length is in bytes; for the ASCII text "ok", characters and bytes match.
                httpExchange.sendResponseHeaders(200, response.length());
                OutputStream os = httpExchange.getResponseBody();
                os.write(response.getBytes());
                os.close();
            }
        });

        // Serves a Lua script bundled on the classpath as UTF-8 text.
        hs.createContext("/XXTDo.lua", new HttpHandler(){
            public void handle(HttpExchange httpExchange) throws IOException{
                byte[] response = _1FCPUtils.readInputStreamBytes(
                        XXTColorPickerMainWnd.class.getResourceAsStream("/scripts/XXTDo.lua"));
                httpExchange.getResponseHeaders().add("Content-type", "text/plain; charset=utf-8");
                httpExchange.sendResponseHeaders(200, response.length);
                OutputStream os = httpExchange.getResponseBody();
                os.write(response);
                os.close();
            }
        });

        hs.start();
    }

    private static void registerSingletonServer(){
        // Makes this process the single running instance, or hands over to the one that already
        // exists. If creating the server fails, the running instance is asked to raise its window
        // and open the command-line files, and this process exits before any window is built.
        try {
            _1FCPSingletonServer singleton = new _1FCPSingletonServer(){
                @Override
                public void activeWindow() {
                    // Iconifying and then restoring raises the window when it lacks focus.
                    if (!sharedWnd.isFocused()) {
                        sharedWnd.setExtendedState(Frame.ICONIFIED);
                        sharedWnd.setExtendedState(Frame.NORMAL);
                    }
                }

                @Override
                public void openFiles(@NotNull File[] files) {
                    for(File f : files){
                        sharedWnd.openFile(f);
                    }
                }
            };
            // The server returned by the helper is started once the callbacks above are in place.
            singletonServer = singleton.getServer();
        } catch (Exception e) {
            try{
                _1FCPSingletonServerKt.activeWindow();
                if(runArgs.length > 0){
                    File[] files = new File[runArgs.length];
                    for(int i = 0; i < runArgs.length; i++){
                        files[i] = new File(runArgs[i]);
                    }
                    _1FCPSingletonServerKt.openFiles(files);
                }
            }catch(Exception ee){
                ee.printStackTrace();
            }
            System.exit(0);
        }
        singletonServer.start();
    }

    private void createDeviceFinder(){
        // Retries until the finder's socket can be created. success is set before
        // canEveryOneHearMe, so an exception from that call ends the loop without another attempt.
        boolean success = false;
        while(!success){
            try{
                deviceFinder = new _1FCPDeviceFinder();
                success = true;
                deviceFinder.canEveryOneHearMe();
            }catch(SocketException e){
                e.printStackTrace();
            }catch(UnknownHostException e){
                e.printStackTrace();
            }
        }
    }

    private HashMap<String, Object> XXTAPIPost(String api, HashMap<String, String> headers, byte[] contents){

        // Posts bytes to a device API and returns "code" and "message". Without a session it
        // returns a fixed not-connected code and text. After HTTP 200 it returns the status and
        // the body bytes; after another status, that status and the error body bytes; after a
        // local failure, a fixed code and the exception text. The message is a String or a byte
        // array depending on the path, so callers check the code before casting.
        HashMap<String, Object> results = new HashMap<>();

        // Preset to the not-connected result, which is returned as it is when there is no session.
        results.put("code", 57024);
        results.put("message", "device is not connected");
        if(!TSCheckAuth()){
            return results;
        }

        HttpURLConnection httpConn= null;
        try{
            httpConn = (HttpURLConnection)new URL(
                    String.format("http://%s:%d/%s", connectedDeviceIP, connectedDevicePort, api)
            ).openConnection();

            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(5000);
            httpConn.setUseCaches(false);

            if(null != headers){
                for(Map.Entry<String, String> e : headers.entrySet()){
                    httpConn.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            // Sent under the header name "contentType" with the value "UTF-8".
            httpConn.setRequestProperty(
                    "contentType",
                    "UTF-8");
            httpConn.setRequestProperty(
                    "Content-Length",
                    String.format("%d", contents.length) );
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.connect();
            OutputStream out = httpConn.getOutputStream();
            out.write(contents);
            out.close();

            // A 200 reply's body is stored as raw bytes.
            if (200 == httpConn.getResponseCode()) {
                InputStream is = httpConn.getInputStream();
                try{
                    byte[] results_ctx = _1FCPUtils.readInputStreamBytes(is);
                    results.put("code",httpConn.getResponseCode());
                    results.put("message", results_ctx);
                }catch (Exception e){
                    results.put("code", 57346);
                    results.put("message", e.getMessage());
                    e.printStackTrace();
                }finally {
                    is.close();
                }
            }else{
                InputStream es = httpConn.getErrorStream();
                try{
                    byte[] err_ctx = _1FCPUtils.readInputStreamBytes(es);
                    results.put("code", httpConn.getResponseCode());
                    results.put("message", err_ctx);
                }catch(Exception e){
                    results.put("code", 57347);
                    results.put("message", e.getMessage());
                    e.printStackTrace();
                }finally {
                    es.close();
                }
            }
        }catch(Exception e){
            results.put("code", 57345);
            results.put("message", e.getMessage());
            e.printStackTrace();
        }finally{
            // If opening the URL failed, httpConn is still null and this call throws; the catch
            // absorbs it.
            try {
                httpConn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    @Nullable
    private JSONObject XXTAPIPostRJ(String api, HashMap<String, String> headers, byte[] contents){
        // Parses the body as JSON only after HTTP 200. Any other code, or invalid JSON, gives
        // null.
        try {
            HashMap<String, Object> results = XXTAPIPost(api,headers,contents);
            if (!results.get("code").equals(200)) {
                return null;
            }
            // The cast holds here because a 200 code means the message contains the body bytes.
            byte[] ctx = (byte[]) results.get("message");
            return new JSONObject(new String(ctx, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean SpawnScript(byte[] contents){

        // Asks the device to run the given Lua source. When cert.crt and pri.key both exist under
        // certPath, their text is sent as JSON in the spawn_args header, and a failure to read
        // either returns false. Success requires a JSON reply whose "code" is 0.
        File certfile = new File(certPath + "/cert.crt");
        File prikeyfile = new File(certPath + "/pri.key");

        HashMap<String, String> headers = new HashMap<>();
        if(certfile.exists() && prikeyfile.exists()){
            try {
                String cert = _1FCPUtils.readInputStreamString(new FileInputStream(certfile), "UTF-8");
                String prikey = _1FCPUtils.readInputStreamString(new FileInputStream(prikeyfile), "UTF-8");
                JSONObject spawnArgs = new JSONObject();
                spawnArgs.put("cert", cert);
                spawnArgs.put("prikey", prikey);
                headers.put("spawn_args", spawnArgs.toString());
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }
        JSONObject jsobj = XXTAPIPostRJ("spawn", headers, contents);
        try{
            // A reply without a numeric "code" throws, which gives false.
            return (null != jsobj)&&(jsobj.getInt("code"))==0;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

    }

    private boolean XXTUploadScript(String filename, byte[] contents){
        // Writes a script to the device's scripts folder, as JSON with filename
        // "lua/scripts/<name>" and the contents in Base64. Success is a reply whose "code" is 0;
        // anything else, exceptions included, returns false.
        if(!TSCheckAuth()){
            return false;
        }

        HttpURLConnection httpConn = null;
        try{
            JSONObject jso = new JSONObject();
            jso.put("filename", String.format("lua/scripts/%s", filename));
            jso.put("data", Base64.encode(contents));

            byte[] ctx = jso.toString().getBytes();
            httpConn =
                    (HttpURLConnection)new URL(
                            String.format("http://%s:%d/write_file", connectedDeviceIP, connectedDevicePort)
                    ).openConnection();

            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(5000);
            httpConn.setUseCaches(false);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("Content-Length", String.format("%d", ctx.length));
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.connect();
            OutputStream out = httpConn.getOutputStream();
            out.write(ctx);
            out.close();
            if ( 200 == httpConn.getResponseCode()){
                InputStream is = httpConn.getInputStream();
                try{
                    String res = _1FCPUtils.readInputStreamString(is, "UTF8");
                    jso = new JSONObject(res);
                    return jso.getInt("code") == 0;
                }catch(Exception e){
                    e.printStackTrace();
                    return false;
                }finally {
                    is.close();
                }
            }else {
                InputStream es = httpConn.getErrorStream();
                System.err.println(_1FCPUtils.readInputStreamString(es, "UTF-8"));
                es.close();
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally{
            try{
                httpConn.disconnect();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    private String getNLogInjectionDefine(){
        if(!TSCheckAuth()){
            // Builds a Lua prefix that replaces the device's nLog with one posting to this
            // machine's /nLog, and restores the original nLog if a post fails. The string ends in
            // the middle of a call. A TCP connection to the device finds the local address it
            // routes through, and that address and the log port are appended to close the pcall,
            // as in ..., '<address>',<port>). Returns "" without a session or when the connection
            // fails.
            return "";
        }
        StringBuilder sb = new StringBuilder(
                "pcall(function(ip, port) " +
                        "\tlocal _OG = _G " +
                        "\tlocal _ENV = table.deep_copy(_ENV) " +
                        "\tlocal nLog_IP = ip " +
                        "\tlocal nLog_Port = port " +
                        "\tlocal O_nLog = _OG.nLog " +
                        "\tfunction _OG.setNLogIP(ip, port) " +
                        "\t\tnLog_IP = ip " +
                        "\t\tport = tonumber(port) or 0 " +
                        "\t\tif port > 0 and port < 65536 then " +
                        "\t\t\tnLog_Port = port " +
                        "\t\tend " +
                        "\tend " +
                        "\tfunction _OG.nLog(...) " +
                        "\t\tlocal orig_print_buffer = print.out() " +
                        "\t\tlocal out_tab = {} " +
                        "\t\tlocal argc = select('#', ...) if argc==0 then return nLog_IP, nLog_Port end" +
                        "\t\tfor i=1, argc do " +
                        "\t\t\tlocal argi = select(i, ...) " +
                        "\t\t\tif type(argi)=='string' then " +
                        "\t\t\t\targi = string.gsub(argi, '%[DATE%]', os.date('[%Y-%m-%d %H:%M:%S]')) " +
                        "\t\t\t\targi = string.gsub(argi, '%[LINE%]','['..tostring(debug.getinfo(2).currentline)..']') " +
                        "\t\t\t\tout_tab[#out_tab + 1] = argi " +
                        "\t\t\telseif type(argi)=='table' then " +
                        "\t\t\t\tout_tab[#out_tab + 1] = table.deep_print(argi) " +
                        "\t\t\telse " +
                        "\t\t\t\tout_tab[#out_tab + 1] = tostring(argi) " +
                        "\t\t\tend " +
                        "\t\tend " +
                        "\t\tprint.out() " +
                        "\t\tif orig_print_buffer~='' then " +
                        "\t\t\tprint(orig_print_buffer) " +
                        "\t\tend " +
                        "\t\tlocal out_str = table.concat(out_tab, \"\\t\") " +
                        "\t\tlocal c = http.post('http://'..nLog_IP..':'..tostring(nLog_Port)..'/nLog', 10, '{}', out_str) "+
                        "\t\tif (c==200) then " +
                        "\t\t\treturn true " +
                        "\t\telse " +
                        "\t\t\t_OG.nLog = O_nLog " +
                        "\t\t\tO_nLog(...) " +
                        "\t\t\treturn false " +
                        "\t\tend " +
                        "\tend " +
                        "end, '"
        );
        // A 2-second connect attempt; the socket closes when the block ends.
        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress(connectedDeviceIP, connectedDevicePort),2000);
            // the local address of this connection is the one the device can reach us on
            if(sock.isConnected() && !sock.isClosed()){
                // Appending the AtomicInteger appends its current value as decimal text.
                sb.append(sock.getLocalAddress().getHostAddress())
                        .append("',").append(logServerPort).append(")");
                return sb.toString();
            }
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
        return "";
    }

    private boolean TSSetLuaPath(String filename){

        // Sets the device's Lua path to a file under its lua folder. Returns true only when the
        // reply body is exactly "ok".
        if(!TSCheckAuth()){
            return false;
        }

        HttpURLConnection httpConn = null;
        try{
            byte[] contents = String.format(
                    "{\"path\":\"/var/mobile/Media/TouchSprite/lua/%s\"}",
                    filename
            ).getBytes("UTF-8");

            httpConn = (HttpURLConnection)new URL(
                    String.format("http://%s:%d/setLuaPath", connectedDeviceIP, connectedDevicePort)
            ).openConnection();
            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(2000);
            httpConn.setUseCaches(false);
            httpConn.setRequestProperty(
                    "Content-Length",
                    String.format("%d", contents.length));
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.connect();
            OutputStream out = httpConn.getOutputStream();
            out.write(contents);
            out.close();
            if (200 == httpConn.getResponseCode()){
                InputStream is = httpConn.getInputStream();
                if((_1FCPUtils.readInputStreamString(is, "UTF-8")).equals("ok")){
                    is.close();
                    return true;
                }else{
                    is.close();
                    return false;
                }
            }else {
                InputStream es = httpConn.getErrorStream();
                System.out.println(_1FCPUtils.readInputStreamString(es, "UTF-8"));
                es.close();
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally{
            try{
                if(null != httpConn) httpConn.disconnect();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    private byte[] XXTEncript(String script) throws RuntimeException{
        // Sends a script for encryption with JSON args in a header: no_strip and, when both files
        // exist under certPath, the certificate and key. A file read error only leaves them out.
        // Returns the encrypted bytes on HTTP 200; otherwise returns null after printing any
        // message from the device.
        if(!TSCheckAuth()){
            return null;
        }
        byte[] contents = script.getBytes(StandardCharsets.UTF_8);
        HashMap<String, String> headers = new HashMap<>();
        JSONObject args = new JSONObject();
        args.put("no_strip",true);

        File certfile = new File(certPath + "/cert.crt");
        File prikeyfile = new File(certPath + "/pri.key");
        if(certfile.exists() && prikeyfile.exists()){
            try {
                String cert = _1FCPUtils.readInputStreamString(new FileInputStream(certfile), "UTF-8");
                String prikey = _1FCPUtils.readInputStreamString(new FileInputStream(prikeyfile), "UTF-8");
                args.put("cert", cert);
                args.put("prikey", prikey);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // The args JSON goes in a header named "args"; the script itself is the request body.
        headers.put("args", args.toString());

        HashMap<String, Object> results = XXTAPIPost("encript", headers, contents);
        Integer code = (Integer) results.get("code");
        if( code == 200 ){
            return (byte[]) results.get("message");
        }
        // Codes under 1000 are HTTP statuses whose message is the response bytes. The fixed local
        // failure codes are larger and carry a String, so they are not cast here.
        if(code < 1000){
            byte[] ctx = (byte[]) results.get("message");
            String str = new String(ctx, StandardCharsets.UTF_8);
            try{
                JSONObject jso = new JSONObject(str);
                print(String.format("code(%d): %s", jso.getInt("code"), jso.getString("message")));
            }catch(Exception e){
                print(str);
            }
            print("\n");
        }
        return null;
    }

    private Pair<Boolean, String> XXTSyntaxCheck(String script) {
        // Checks Lua syntax on the device. The Pair's left side says whether the check passed. The
        // right side is empty on success, the device's "detail" on a reported error, or a
        // localized message for a bad request, an unreadable reply or a failed connection. Without
        // a session it returns false with empty text, which callers treat as an unexplained
        // failure.
        if (TSCheckAuth()) {
            HttpURLConnection httpConn = null;
            try {
                byte[] contents = script.getBytes("UTF-8");
                httpConn = (HttpURLConnection) (new URL(String.format("http://%s:%d/check_syntax", this.connectedDeviceIP, this.connectedDevicePort)).openConnection());
                httpConn.setConnectTimeout(2000);
                httpConn.setReadTimeout(2000);
                httpConn.setUseCaches(false);
                httpConn.setRequestProperty("Content-Length", String.format("%d", contents.length));
                httpConn.setRequestMethod("POST");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.connect();
                OutputStream out = httpConn.getOutputStream();
                out.write(contents);
                out.close();

                if (200 != httpConn.getResponseCode()) {
                    InputStream es = httpConn.getErrorStream();
                    System.out.println(_1FCPUtils.readInputStreamString(es, "UTF-8"));
                    es.close();
                    // Anonymous Pair values. setValue returns the fixed text and changes nothing.
                    return new Pair<Boolean, String>() {
                        @Override
                        public Boolean getLeft() {
                            return false;
                        }

                        @Override
                        public String getRight() {
                            return _1FCPUtils._LANG("BadRequest");
                        }

                        @Override
                        public String setValue(String s) {
                            return _1FCPUtils._LANG("BadRequest");
                        }
                    };
                } else {
                    InputStream is = httpConn.getInputStream();
                    String jsonstring = _1FCPUtils.readInputStreamString(is, "UTF-8");
                    is.close();
                    try {
                        JSONObject jsobj = new JSONObject(jsonstring);
                        if (jsobj.getInt("code") == 0) {
                            return new Pair<Boolean, String>() {
                                @Override
                                public Boolean getLeft() {
                                    return true;
                                }

                                @Override
                                public String getRight() {
                                    return "";
                                }

                                @Override
                                public String setValue(String s) {
                                    return "";
                                }
                            };
                        } else {
                            return new Pair<Boolean, String>() {
                                @Override
                                public Boolean getLeft() {
                                    return false;
                                }

                                @Override
                                public String getRight() {
                                    return jsobj.getString("detail");
                                }

                                @Override
                                public String setValue(String s) {
                                    return jsobj.getString("detail");
                                }
                            };
                        }
                    } catch (Exception ee) {
                        return new Pair<Boolean, String>() {
                            @Override
                            public Boolean getLeft() {
                                return false;
                            }

                            @Override
                            public String getRight() {
                                return _1FCPUtils._LANG("UnknownError");
                            }

                            @Override
                            public String setValue(String s) {
                                return _1FCPUtils._LANG("UnknownError");
                            }
                        };
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Pair<Boolean, String>() {
                    @Override
                    public Boolean getLeft() {
                        return false;
                    }

                    @Override
                    public String getRight() {
                        return _1FCPUtils._LANG("UnableToConnectToDevice");
                    }

                    @Override
                    public String setValue(String r) {
                        return _1FCPUtils._LANG("UnableToConnectToDevice");
                    }
                };
            } finally {
                try {
                    if (httpConn != null)
                        httpConn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            return new Pair<Boolean, String>() {
                @Override
                public Boolean getLeft() {
                    return false;
                }

                @Override
                public String getRight() {
                    return "";
                }

                @Override
                public String setValue(String s) {
                    return "";
                }
            };
        }
    }

    private Pair<Integer, String> TSRunCmd(String cmd, Vector<Pair<String, String>> headers, byte[] contents) {
        // Sends a command with the session token in the Auth header: POST when contents has bytes,
        // GET when it is empty, so contents must not be null. The left side is the HTTP status, -2
        // after an exception and -1 without a session; the right side is the body text or "".
        if (TSCheckAuth()) {
            HttpURLConnection httpConn = null;
            try {
                httpConn = (HttpURLConnection) (new URL(String.format("http://%s:%d/%s", this.connectedDeviceIP, this.connectedDevicePort, cmd)).openConnection());
                httpConn.setConnectTimeout(2000);
                httpConn.setReadTimeout(2000);
                httpConn.setUseCaches(false);
                httpConn.setRequestProperty("Auth", this.tsToken);
                if (headers != null) {
                    for (Pair<String, String> h : headers) {
                        httpConn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                // A zero-length body makes a GET request with no output stream.
                if (contents.length > 0) {
                    httpConn.setRequestProperty("Content-Length", String.format("%d", contents.length));
                    httpConn.setRequestMethod("POST");
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    httpConn.connect();
                    OutputStream out = httpConn.getOutputStream();
                    out.write(contents);
                    out.close();
                } else {
                    httpConn.setRequestMethod("GET");
                    httpConn.setDoOutput(false);
                    httpConn.setDoInput(true);
                    httpConn.connect();
                }
                if (200 == httpConn.getResponseCode()) {
                    InputStream is = httpConn.getInputStream();
                    String ret_s = _1FCPUtils.readInputStreamString(is, "UTF-8");
                    is.close();
                    return new Pair<Integer, String>() {
                        @Override
                        public Integer getLeft() {
                            return 200;
                        }

                        @Override
                        public String getRight() {
                            return ret_s;
                        }

                        @Override
                        public String setValue(String s) {
                            return ret_s;
                        }
                    };
                } else {
                    InputStream es = httpConn.getErrorStream();
                    final int ret_c = httpConn.getResponseCode();
                    final String ret_s = _1FCPUtils.readInputStreamString(es, "UTF-8");
                    es.close();
                    return new Pair<Integer, String>() {
                        @Override
                        public Integer getLeft() {
                            return ret_c;
                        }

                        @Override
                        public String getRight() {
                            return ret_s;
                        }

                        @Override
                        public String setValue(String s) {
                            return ret_s;
                        }
                    };
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Pair<Integer, String>() {
                    @Override
                    public Integer getLeft() {
                        return -2;
                    }

                    @Override
                    public String getRight() {
                        return "";
                    }

                    @Override
                    public String setValue(String s) {
                        return "";
                    }
                };
            } finally {
                try {
                    // httpConn is null when the URL could not be opened, and the exception that
                    // follows is absorbed.
                    httpConn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            return new Pair<Integer, String>() {
                @Override
                public Integer getLeft() {
                    return -1;
                }

                @Override
                public String getRight() {
                    return "";
                }

                @Override
                public String setValue(String s) {
                    return "";
                }
            };
        }
    }

    private JComponent createTopBar() {
        // 提供一个简单的工具条， 好看点...
        JPanel topBarPL = new JPanel(new GridLayout());
        JPanel topBarPR = new JPanel(new GridLayout());
        JPanel topBarP = new JPanel(new BorderLayout());
        JToolBar topBar = new JToolBar();
        JPanel topBarCenter = new JPanel(new BorderLayout());
        connectedDeviceLabel = new JLabel();
        connectedDeviceLabel.setPreferredSize(new JBDimension(260, 20));
        topBarCenter.add(connectedDeviceLabel, BorderLayout.WEST);
        topBarCenter.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
        topBarP.add(topBarPL, BorderLayout.WEST);
        topBarP.add(topBarPR, BorderLayout.EAST);
        topBarP.add(topBarCenter, BorderLayout.CENTER);
        topBar.add(topBarP);
        topBar.setFloatable(false);
        if (isMac && SystemInfo.isMacFullWindowContentSupported) {
            topBarPL.add(Box.createHorizontalBox(), 0);
        }

        // button
        JButton jbt;
        // Settings opens a modal dialog just below the button.
        if (ICON_SETTINGS != null) {
            jbt = new JButton(_1FCPUtils._LANG("Settings"), ICON_SETTINGS);
        } else {
            jbt = new JButton(_1FCPUtils._LANG("Settings"));
        }
        jbt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton btn = (JButton) e.getSource();
                _1FCPConfWnd w = new _1FCPConfWnd();
                w.setModal(true);
                Point p = btn.getLocationOnScreen();
                p.y += btn.getHeight();
                w.setLocation(p.x, p.y);
                w.setVisible(true);
                // Settings apply only when the dialog is confirmed, and the default zoom is
                // snapped to a zoom step.
                if (w.isOK()) {
                    shotSavePath = w.getSavePath();
                    certPath = w.getCertPath();
                    shotOrien = w.getOrien();
                    shotNeedSave = w.isNeedSave();
                    defaultImageScale = normalizeDefaultImageScale(w.getDefaultImageScale());
                }
                w.dispose();
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(LMENU_BTN_WIDTH, MENU_BTN_HEIGHT)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPL.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("SetImageSavePathAndRemoteScreenshotOrientation"));

        if (ICON_DEVICE != null) {
            jbt = new JButton(_1FCPUtils._LANG("Devices"), ICON_DEVICE);
        } else {
            jbt = new JButton(_1FCPUtils._LANG("Devices"));
        }
        jbt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openDevicesForm();
            }
        });
        deviceListButton = jbt;
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(LMENU_BTN_WIDTH, MENU_BTN_HEIGHT)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPL.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("ConnectToADevice"));

        if (ICON_SCREENSHOT != null) {
            jbt = new JButton(_1FCPUtils._LANG("Screenshot"), ICON_SCREENSHOT);
        } else {
            jbt = new JButton(_1FCPUtils._LANG("Screenshot"));
        }
        // Screenshot button. After the session check the button is disabled and a worker thread
        // fetches a PNG using the saved orientation. With saving on, the bytes are written under
        // shotSavePath and then decoded and opened; otherwise they are decoded straight from the
        // stream. Errors are shown later on the event thread, and the button is reset at the end.
        jbt.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (TSCheckAuth()) {
                    captureButton.setEnabled(false);
                    captureButton.setText(_1FCPUtils._LANG("WaitingForTheDevice"));
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The orientation goes in the orient parameter. The read timeout
                                // is 10 seconds, longer than the 2 to 5 seconds of the other
                                // device calls.
                                HttpURLConnection httpConn = (HttpURLConnection) (new URL(String.format("http://%s:%d/snapshot?ext=png&orient=%d", connectedDeviceIP, connectedDevicePort, shotOrien)).openConnection());
                                httpConn.setConnectTimeout(2000);
                                httpConn.setReadTimeout(10000);
                                httpConn.setRequestMethod("GET");
                                httpConn.setDoInput(true);
                                httpConn.connect();
                                EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        captureButton.setText(_1FCPUtils._LANG("WaitingForTheDevice"));
                                    }
                                });
                                if (200 == httpConn.getResponseCode()) {
                                    // The body is read and decoded here, off the event thread. The
                                    // worker waits for the tab to be added on the event thread, so it
                                    // is in place before the reset runnable at the end is queued.
                                    EventQueue.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            captureButton.setText(_1FCPUtils._LANG("ReceivingData"));
                                        }
                                    });
                                    try {
                                        InputStream in = httpConn.getInputStream();

                                        // 获取当前日期对象
                                        LocalDateTime currentDateTime = LocalDateTime.now();
                                        // 创建日期时间格式器
                                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
                                        // 使用格式器格式化日期时间对象
                                        String formattedDateTime = currentDateTime.format(formatter);

                                        // File name built from the capture time, "IMG_" plus 17
                                        // digits and ".png". It serves as the tab title and, when
                                        // saving, as the file name.
                                        String fileName = String.format("IMG_%s.png", formattedDateTime);
                                        if (shotNeedSave) {
                                            // 把流分2份，一份存文件，一份显示出来
                                            ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, "Receiving...", in);
                                            byte[] bytes = _1FCPUtils.readInputStreamBytes(pmis);
                                            in.close();
                                            // The capture is saved under shotSavePath with its
                                            // timestamp name before it is decoded.
                                            File saveFullPath = new File(String.format("%s/%s", shotSavePath, fileName));
                                            try (FileOutputStream fo = new FileOutputStream(saveFullPath)) {
                                                fo.write(bytes);
                                            }
                                            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                                            pmis = new ProgressMonitorInputStream(mainWnd, "Loading...", bis);
                                            BufferedImage shot = _1FCPUtils.loadImage(pmis);
                                            FutureTask<_1FCPScrollImagePanel> addTab = new FutureTask<>(() -> tabbedImageScrollPane.addTabEx(fileName, shot));
                                            EventQueue.invokeLater(addTab);
                                            // get() blocks the worker until the event thread has
                                            // added the tab; the tab is then linked to the saved
                                            // file.
                                            addTab.get().setOpenedFile(saveFullPath);
                                            pmis.close();
                                            bis.close();
                                        } else {
                                            // 直接显示出来， 不存文件了
                                            ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, "Receiving...", in);
                                            // Without saving, the image is decoded straight from
                                            // the response stream.
                                            BufferedImage shot = _1FCPUtils.loadImage(pmis);
                                            FutureTask<_1FCPScrollImagePanel> addTab = new FutureTask<>(() -> tabbedImageScrollPane.addTabEx(fileName, shot));
                                            EventQueue.invokeLater(addTab);
                                            addTab.get();
                                            in.close();
                                        }
                                        httpConn.disconnect();
                                    } catch (IOException e) {
                                        httpConn.disconnect();
                                        dialogErrLater(_1FCPUtils._LANG("InvalidImageFormat"));
                                    } catch (Exception ee) {
                                        httpConn.disconnect();
                                        dialogErrLater(_1FCPUtils._LANG("UnknownError") + " #11128.\n" + _1FCPUtils._LANG("MakeSureXXTouchRemoteAccessIsEnabledOnTheDevice"));
                                    }
                                } else {
                                    try {
                                        // A non-200 reply is shown with its status and error body.
                                        String s = _1FCPUtils.readInputStreamString(httpConn.getErrorStream(), "UTF-8");
                                        httpConn.disconnect();
                                        dialogErrLater("Auth error.\ncode " + httpConn.getResponseCode() + "\n" + s);
                                    } catch (IOException ee) {
                                        dialogErrLater(_1FCPUtils._LANG("UnknownError") + " #11138.");
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                dialogErrLater(_1FCPUtils._LANG("ConnectionError") + ".\n" + e.getLocalizedMessage());
                            }
                            // Queued after each handled outcome, so the button comes back enabled
                            // with its label restored.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    captureButton.setEnabled(true);
                                    captureButton.setText(_1FCPUtils._LANG("Screenshot"));
                                }
                            });
                        }
                    });
                    t.start();
                }
            }
        });
        captureButton = jbt;
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(LMENU_BTN_WIDTH, MENU_BTN_HEIGHT)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPL.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("TakeAScreenshotFromTheConnectedDevice"));

        jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("FunctionReferences")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.browse(new URI("https://handbook.example/docs/handbook/"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(RMENU_BTN_WIDTH, MENU_BTN_HEIGHT)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPR.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("XXTouchDevelopmentFunctionsReference"));

        // Opens the help pages in the browser, from the working directory or the embedded server,
        // and shows an error dialog when that fails.
        jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("HowToUse")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!openLocalizedHowToUseDocs()) {
                    dialogErr(_1FCPUtils._LANG("UnableToOpenHowToUseDocument"));
                }
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(RMENU_BTN_WIDTH, MENU_BTN_HEIGHT)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPR.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("HowToUseTheXXTColorPicker"));

        jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("About")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(mainWnd, copyRightInfo, "Info", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(RMENU_BTN_WIDTH, MENU_BTN_HEIGHT)));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        jbt.setFocusable(false);
        topBarPR.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("About"));
        return topBar;
    }

    private void refreshImageStatusRightTips() {
        // Shows the zoom and size of the selected image, such as "150.00%  -  750 x 1334" at scale
        // 1.5. Without a tab it shows the default zoom with 0 x 0.
        if (tabbedImageScrollPane.getTabCount() > 0) {
            _1FCPScrollImagePanel imageScrollPane = tabbedImageScrollPane.getSelectedImageScroll();
            Dimension d = imageScrollPane.getImageSize();
            imageStatusRightTips.setText(String.format("%.2f%%  -  %d x %d", imageScrollPane.getImageScale() * 100, d.width, d.height));
        } else {
            imageStatusRightTips.setText(String.format("%.2f%%  -  %d x %d", defaultImageScale * 100, 0, 0));
        }
    }

    private boolean openLocalizedHowToUseDocs() {
        // Opens the help page in the browser with a locale fragment appended. Returns false when
        // browsing is unsupported or any step throws.
        if (!Desktop.isDesktopSupported()) {
            return false;
        }
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            return false;
        }
        try {
            URI docUri = buildHowToUseDocsURI();
            String hash = resolveHowToUseDocsHash();
            if (hash != null && !hash.isEmpty()) {
                docUri = new URI(docUri.toString() + "#" + hash);
            }
            desktop.browse(docUri);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private URI buildHowToUseDocsURI() throws Exception {
        // A docs/howto/index.html under the working directory takes priority; otherwise the pages
        // are served from the classpath by the loopback server.
        File devIndex = new File("docs/howto/index.html");
        if (devIndex.isFile()) {
            return devIndex.toURI();
        }

        int port = ensureHowToUseDocServer();
        return new URI(String.format(Locale.US, "http://127.0.0.1:%d/index.html", port));
    }

    private String resolveHowToUseDocsHash() {
        // Picks the help page fragment: Chinese with TW, HK or MO gives zh_TW, other Chinese gives
        // zh_CN, any other language gives en, and a null locale gives zh_CN.
        Locale locale = _1FCPUtils.currentLocale();
        if (locale == null) {
            return "zh_CN";
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if ("zh".equalsIgnoreCase(language)) {
            if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)) {
                return "zh_TW";
            }
            return "zh_CN";
        }
        if ("en".equalsIgnoreCase(language)) {
            return "en";
        }
        return "en";
    }

    private synchronized int ensureHowToUseDocServer() throws IOException {
        // Starts the help server once, on loopback with port 0 so the system picks a free port,
        // and returns the stored port on later calls.
        if (howToUseDocServer != null) {
            return howToUseDocServerPort;
        }
        howToUseDocServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        howToUseDocServer.createContext("/", new HowToUseDocHandler());
        howToUseDocServer.start();
        howToUseDocServerPort = howToUseDocServer.getAddress().getPort();
        return howToUseDocServerPort;
    }

    private static class HowToUseDocHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Serves help files from /docs/howto on the classpath. An empty or root path serves
            // index.html. Backslashes become slashes, and a path that contains ".." or names no
            // resource gets a 404.
            String path = exchange.getRequestURI().getPath();
            if (path == null || "/".equals(path) || path.isEmpty()) {
                path = "/index.html";
            }
            path = path.replace("\\", "/");
            if (path.contains("..")) {
                sendNotFound(exchange);
                return;
            }
            String resourcePath = "/docs/howto" + path;
            try (InputStream inputStream = XXTColorPickerMainWnd.class.getResourceAsStream(resourcePath)) {
                if (inputStream == null) {
                    sendNotFound(exchange);
                    return;
                }
                byte[] data = readAllBytes(inputStream);
                exchange.getResponseHeaders().set("Content-Type", contentTypeForPath(path));
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(data);
                }
            }
        }

        private static void sendNotFound(HttpExchange exchange) throws IOException {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }

        private static String contentTypeForPath(String path) {
            // Content type chosen by extension for HTML, CSS and JavaScript; anything else is sent
            // as binary.
            if (path.endsWith(".html")) {
                return "text/html; charset=UTF-8";
            }
            if (path.endsWith(".css")) {
                return "text/css; charset=UTF-8";
            }
            if (path.endsWith(".js")) {
                return "application/javascript; charset=UTF-8";
            }
            return "application/octet-stream";
        }
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Reads the stream to its end in 4 KB chunks; the caller closes it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    private static double normalizeDefaultImageScale(double scale) {
        // Snaps a zoom to the nearest step. On a tie the smaller step wins, because only a
        // strictly smaller difference replaces the current choice. 0.9 gives 1, 0.625 gives 0.5,
        // and anything above 20 gives 20.
        double normalized = DEFAULT_IMAGE_ZOOM_LEVELS[0];
        double diff = Double.MAX_VALUE;
        for (double candidate : DEFAULT_IMAGE_ZOOM_LEVELS) {
            double currentDiff = Math.abs(candidate - scale);
            if (currentDiff < diff) {
                diff = currentDiff;
                normalized = candidate;
            }
        }
        return normalized;
    }

    private static int nearestZoomIndex(double current) {
        // Index of the nearest step, with ties going to the lower index.
        int nearestIdx = 0;
        double diff = Math.abs(current - DEFAULT_IMAGE_ZOOM_LEVELS[0]);
        for (int i = 1; i < DEFAULT_IMAGE_ZOOM_LEVELS.length; i++) {
            double candDiff = Math.abs(current - DEFAULT_IMAGE_ZOOM_LEVELS[i]);
            if (candDiff < diff) {
                diff = candDiff;
                nearestIdx = i;
            }
        }
        return nearestIdx;
    }

    private static double nextZoomLevel(double current) {
        // Steps up from the nearest step, not from the current value. 1.2 is nearest 1 and gives
        // 1.5, while 1.4 is nearest 1.5 and gives 2. At the top the result stays at 20.
        int idx = nearestZoomIndex(current);
        int nextIdx = Math.min(DEFAULT_IMAGE_ZOOM_LEVELS.length - 1, idx + 1);
        return DEFAULT_IMAGE_ZOOM_LEVELS[nextIdx];
    }

    private static double previousZoomLevel(double current) {
        // Steps down from the nearest step and stops at 0.1. 1.4 is nearest 1.5 and gives 1.
        int idx = nearestZoomIndex(current);
        int prevIdx = Math.max(0, idx - 1);
        return DEFAULT_IMAGE_ZOOM_LEVELS[prevIdx];
    }

    private void applyDefaultImageScale(@NotNull _1FCPScrollImagePanel scroll) {
        double scale = defaultImageScale;
        // A non-positive default leaves the tab at its own zoom.
        if (scale > 0) {
            scroll.setImageScale(scale);
        }
    }

    private JComponent initImagesViewPanel() {
        // Builds the image side: the tab pane, the zoom and rotate toolbar, and a status bar with
        // tips on the left and zoom and size on the right. Each new tab gets the default zoom and
        // a file drop target through the add-tab callback.
        JPanel imagePanels = new JPanel(new BorderLayout());
        JToolBar topBar = new JToolBar();
        JToolBar bottomBar = new JToolBar();
        topBar.setFloatable(false);
        bottomBar.setFloatable(false);
        imagePanels.add(topBar, BorderLayout.NORTH);
        imagePanels.add(bottomBar, BorderLayout.SOUTH);
        JPanel bottomBarP = new JPanel(new BorderLayout());
        JPanel bottomBarPL = new JPanel(new BorderLayout());
        JPanel bottomBarPR = new JPanel(new BorderLayout());
        bottomBar.add(bottomBarP);
        bottomBarP.add(bottomBarPL, BorderLayout.WEST);
        bottomBarP.add(bottomBarPR, BorderLayout.EAST);
        bottomBarPL.add(imageStatusLeftTips);
        bottomBarPR.add(imageStatusRightTips);
        imageStatusLeftTips.setFont(FONT_MONO_000_012);
        imageStatusRightTips.setFont(FONT_MONO_000_012);
        // Captured here, so init has to create the adapter before building the panels.
        final DropTargetAdapter dta = fileDropTargetAdapter;
        new DropTarget(tabbedImageScrollPane , DnDConstants.ACTION_LINK, dta);
        tabbedImageScrollPane.setAddTabCallback(new Function1<JComponent, Unit>() {
            @Override
            public Unit invoke(JComponent jComponent) {
                _1FCPScrollImagePanel scroll = (_1FCPScrollImagePanel)jComponent;
                applyDefaultImageScale(scroll);
                new DropTarget(scroll , DnDConstants.ACTION_LINK, dta);
                tabbedImageScrollPane.getParent().repaint();
                refreshImageStatusRightTips();
                return null;
            }
        });
        tabbedImageScrollPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                refreshImageStatusRightTips();
            }
        });
        imagePanels.add(tabbedImageScrollPane);
        try {
            int currentTime = _1FCPUtils.currentTimeSeconds();
            if (currentTime == _1FCPUtils.configOptInteger("Other", "firstRun", currentTime)) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JPanel topBarP = new JPanel(new BorderLayout());
        JPanel topBarPL = new JPanel(new GridLayout());
        JPanel topBarPR = new JPanel(new GridLayout());
        topBar.add(topBarP);
        topBarP.add(topBarPL, BorderLayout.WEST);
        topBarP.add(topBarPR, BorderLayout.EAST);
        JButton jbt;
        {
            // Opens an image chosen in a file chooser. A file that is already open, compared by
            // absolute path, is skipped.
            jbt = new JButton("", ICON_OPEN);
            jbt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JFileChooser fc = new JFileChooser();
                    if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        selectedFile = fc.getSelectedFile();
                        if (selectedFile != null) {
                            try {
                                if (!tabbedImageScrollPane.isOpenedFileName(selectedFile.getAbsolutePath())) {
                                    FileInputStream fin = new FileInputStream(selectedFile);
                                    ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, _1FCPUtils._LANG("Reading"), fin);
                                    tabbedImageScrollPane.addTabEx(selectedFile.getName(), pmis).setOpenedFile(selectedFile);
                                    tabbedImageScrollPane.addOpenedFileName(selectedFile.getAbsolutePath());
                                    // resize back and forth to force a relayout
                                    XXTColorPickerMainWnd.this.setSize(XXTColorPickerMainWnd.this.getSize().width - 1, XXTColorPickerMainWnd.this.getSize().height);
                                    XXTColorPickerMainWnd.this.setSize(XXTColorPickerMainWnd.this.getSize().width + 1, XXTColorPickerMainWnd.this.getSize().height);
                                }
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                dialogErr(_1FCPUtils._LANG("FileCannotBeAccessed"));
                            } catch (NullPointerException npe) {
                                npe.printStackTrace();
                                dialogErr(_1FCPUtils._LANG("InvalidFile"));
                            }
                        }
                    }
                }
            });
            jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFont(FONT_SANSSERIF_000_013);
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("OpenAnImageFile"));
        }
        {
            jbt = new JButton("", ICON_SAVE) {
                @Override
                protected void paintComponent(Graphics g) {
                    // The enabled state is recomputed on each paint, so the button follows tab
                    // changes without any listener.
                    if (tabbedImageScrollPane.getTabCount() > 0) {
                        setEnabled(true);
                    } else {
                        setEnabled(false);
                    }
                    super.paintComponent(g);
                }
            };
            jbt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JPNGFileSaver fc = new JPNGFileSaver(mainWnd);
                    if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File f = fc.getSelectedFile();
                        if (f != null) {
                            try {
                                ImageIO.write(
                                        ((_1FCPScrollImagePanel)tabbedImageScrollPane.getSelectedComponent()).getBufferedImage(),
                                        "png",
                                        f
                                );
                            } catch (IOException ee) {
                                dialogErr("IO Error.");
                            }
                        }
                    }
                }
            });
            jbt.setFont(FONT_SANSSERIF_000_013);
            jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("SaveToImageFile"));
        }


        {
            if (ICON_TURN_LEFT == null) {
                jbt = new JButton(" L ") {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            setEnabled(true);
                        } else {
                            setEnabled(false);
                        }
                        super.paintComponent(g);
                    }
                };
            } else {
                jbt = new JButton("", ICON_TURN_LEFT) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            setEnabled(true);
                        } else {
                            setEnabled(false);
                        }
                        super.paintComponent(g);
                    }
                };
            }
            jbt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (tabbedImageScrollPane.getTabCount() > 0) {
                        tabbedImageScrollPane.getSelectedImageScroll().imageTurnLeft();
                        refreshImageStatusRightTips();
                    }
                }
            });
            jbt.setFont(FONT_MONO_000_012);
            jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("RotateTheImage90DegreesToTheLeft"));
        }
        {
            if (ICON_TURN_RIGHT == null) {
                jbt = new JButton(" R ") {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            setEnabled(true);
                        } else {
                            setEnabled(false);
                        }
                        super.paintComponent(g);
                    }
                };
            } else {
                jbt = new JButton("", ICON_TURN_RIGHT) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            setEnabled(true);
                        } else {
                            setEnabled(false);
                        }
                        super.paintComponent(g);
                    }
                };
            }
            jbt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (tabbedImageScrollPane.getTabCount() > 0) {
                        tabbedImageScrollPane.getSelectedImageScroll().imageTurnRight();
                        refreshImageStatusRightTips();
                    }
                }
            });
            jbt.setFont(FONT_MONO_000_012);
            jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("RotateTheImage90DegreesToTheRight"));
        }
        {
            // Zoom out. The text button is enabled while the nearest step is above the lowest one;
            // the icon button is enabled while the zoom is above 0.1.
            if (ICON_ZOOM_OUT == null) {
                jbt = new JButton(" - ") {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            double scale = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                            int idx = nearestZoomIndex(scale);
                            if (idx > 0) {
                                setEnabled(true);
                            } else {
                                setEnabled(false);
                            }
                        } else {
                            setEnabled(false);
                        }
                        super.paintComponent(g);
                    }
                };
            } else {
                jbt = new JButton("", ICON_ZOOM_OUT) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            double scale = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                            if (scale > 0.1) {
                                setEnabled(true);
                            } else {
                                setEnabled(false);
                            }
                        } else {
                            setEnabled(false);
                        }
                        super.paintComponent(g);
                    }
                };
            }
            jbt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Zooms to the step below the nearest one and keeps the view centered.
                    double current = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                    double sc = previousZoomLevel(current);
                    tabbedImageScrollPane.getSelectedImageScroll().setImageScaleCentered(sc);
                    tabbedImageScrollPane.getParent().repaint();
                    refreshImageStatusRightTips();
                }
            });
            jbt.setFont(FONT_MONO_000_012);
            jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("ViewZoomOut"));
        }
        {
            // Zoom in. The text button needs a zoom of at most 8 and a step above the nearest one;
            // the icon button needs a zoom under 8.
            if (ICON_ZOOM_IN == null) {
                jbt = new JButton(" + ") {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            double scale = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                            int idx = nearestZoomIndex(scale);
                            if (scale <= 8.0 && idx < DEFAULT_IMAGE_ZOOM_LEVELS.length - 1) {
                                setEnabled(true);
                            } else {
                                setEnabled(false);
                            }
                        } else {
                            setEnabled(false);
                        }
                        super.paintComponent(g);
                    }
                };
            } else {
                jbt = new JButton("", ICON_ZOOM_IN) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            double scale = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                            if (scale < 8.0) {
                                setEnabled(true);
                            } else {
                                setEnabled(false);
                            }
                        } else {
                            setEnabled(false);
                        }
                        super.paintComponent(g);
                    }
                };
            }
            jbt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    double current = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                    double sc = nextZoomLevel(current);
                    tabbedImageScrollPane.getSelectedImageScroll().setImageScaleCentered(sc);
                    tabbedImageScrollPane.getParent().repaint();
                    refreshImageStatusRightTips();
                }
            });
            jbt.setFont(FONT_MONO_000_012);
            jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("ViewZoomIn"));
        }
        {
            jbt = new JButton("1:1") {
                @Override
                protected void paintComponent(Graphics g) {
                    if (tabbedImageScrollPane.getTabCount() > 0) {
                        double scale = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                        // Disabled within 0.001 of 100%, where 1:1 would change nothing.
                        if (Math.abs(scale - 1.0) > 0.001) {
                            setEnabled(true);
                        } else {
                            setEnabled(false);
                        }
                    } else {
                        setEnabled(false);
                    }
                    super.paintComponent(g);
                }
            };
            if (ICON_ONE_TO_ONE != null) {
                jbt.setIcon(ICON_ONE_TO_ONE);
                jbt.setText("");
            }
            jbt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    tabbedImageScrollPane.getSelectedImageScroll().setImageScaleCentered(1.0);
                    tabbedImageScrollPane.getParent().repaint();
                    refreshImageStatusRightTips();
                }
            });
            jbt.setFont(FONT_SANSSERIF_000_013);
            jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("ViewUsing1To1Scaling"));
        }
        return imagePanels;
    }

    /**
     * 创建主界面
     * @return 面板
     */
    private JComponent createCenterPanel() {
        // --- 截屏区 和 主界面 切页面
        final JSplitPane splitPane = new JSplitPane();
        // Added second to mainSplitPanes, after the left pane, which fixes its saved-settings key.
        // The editor goes on the left and the images on the right. The divider starts at 0, so the
        // editor starts collapsed until loadSettings restores a saved position.
        mainSplitPanes.add(splitPane);
        splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        final JComponent imgView = initImagesViewPanel();
        splitPane.setBottomComponent(imgView);

        // --- 主界面 工具栏和代码编辑区
        final JPanel jtoolp = new JPanel(new BorderLayout());
        final JPanel jtoolpl = new JPanel(new GridLayout());
        final JPanel jtoolpr = new JPanel(new GridLayout());

        final JPanel jp = new JPanel(new BorderLayout());
        jp.setMinimumSize(new Dimension());

        final JToolBar toolBar = new JToolBar();

        jtoolp.add(jtoolpl, BorderLayout.WEST);
        jtoolp.add(jtoolpr, BorderLayout.EAST);

        toolBar.add(jtoolp);
        toolBar.setFloatable(false);

        // New untitled tab, marked saved so the save button starts disabled, with the editor
        // shortcuts attached.
        JButton jbt = new JButton("", ICON_NEW);
        jbt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                luaEditors.addTabEx(_1FCPUtils._LANG("Untitled"),(String) null).saveDone();
                luaEditors.getSelectedEditor().addKeyListener(editorKeyAdapter);
                jtoolpl.repaint();
            }
        });
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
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
                    // Starts in the last folder an open dialog used, kept in the config under
                    // Editor.lastPath.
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
                        _1FCPUtils.configSetString("Editor", "lastPath", fc.getCurrentDirectory().getPath());
                    } catch (IOException ee) { ee.printStackTrace(); }

                    File f = fc.getSelectedFile();
                    try (FileInputStream fi = new FileInputStream(f)) {
                        // A file already open in an editor, compared by absolute path, is not
                        // opened a second time.
                        if(!luaEditors.isOpenedFileName(f.getAbsolutePath())){
                            String txt = _1FCPUtils.readInputStreamString(fi, "UTF-8");
                            _1FCPLuaEditor editor = luaEditors.addTabEx(f.getName(),f.getAbsolutePath());
                            luaEditors.getSelectedEditor().addKeyListener(editorKeyAdapter);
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
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText(_1FCPUtils._LANG("OpenALuaScriptFile"));

        jbt = new JButton("", ICON_SAVE) {
            @Override
            protected void paintComponent(Graphics g) {
                // Enabled only while the selected editor has unsaved changes.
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
                currentScriptFile = editor.getOpenedFile();
                // An editor without a file asks for one, and cancelling stops without saving.
                if (currentScriptFile == null) {
                    JLuaFileSaver fc = new JLuaFileSaver(mainWnd);
                    if (fc.showSaveDialog(mainWnd) == JFileChooser.APPROVE_OPTION) {
                        currentScriptFile = fc.getSelectedFile();
                    } else return ;
                }
                try (FileOutputStream fo = new FileOutputStream(currentScriptFile)) {
                    // Written as UTF-8. After saving, the tab is marked saved and retitled with
                    // the file name and path.
                    fo.write(editor.getText().getBytes("UTF-8"));
                    fo.close();
                    editor.setOpenedFile(currentScriptFile);
                    editor.saveDone();
                    int selectedIndex = luaEditors.getSelectedIndex();
                    luaEditors.setTitleAt(selectedIndex , currentScriptFile.getName());
                    luaEditors.setToolTipTextAt(selectedIndex , currentScriptFile.getAbsolutePath());
                } catch (UnsupportedEncodingException ee) {
                    ee.printStackTrace();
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
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        if (isMac) {
            jbt.setToolTipText("(Command + S)"+_1FCPUtils._LANG("SaveToLuaFile"));
        } else {
            jbt.setToolTipText("(Ctrl + S)"+_1FCPUtils._LANG("SaveToLuaFile"));
        }
        saveScriptButton = jbt;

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
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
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
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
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
                dialog.setMaxLineNumberAllowed(luaEditors.getSelectedEditor().getLineCount());
                dialog.setVisible(true);
                int line = dialog.getLineNumber();
                if (line > 0) {
                    try {
                        // The dialog's line number is 1-based, so the editor offset is taken for
                        // line - 1.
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
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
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
                // The syntax-check flag and the disabled state last until the worker's finally
                // block queues the reset, so repaints in between keep the button disabled.
                if(luaEditors.getTabCount() <= 0 || syntaxChecking.get()){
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
                JButton checkButton = (JButton) e.getSource();
                syntaxChecking.set(true);
                checkButton.setEnabled(false);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The session check runs on the worker thread.
                            if (!TSCheckAuth()) // checkinfo
                                return;
                            String script = luaEditors.getSelectedEditor().getText();
                            Pair<Boolean, String> p = XXTSyntaxCheck(script);
                            if (!p.getLeft()) {
                                // Empty text means no explanation was given, which includes the
                                // no-session case.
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
                                    syntaxChecking.set(false);
                                    checkButton.setEnabled(true);
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText("(Alt + C)"+_1FCPUtils._LANG("CheckTheSyntaxOfTheCode"));
        syntaxCheckButton = jbt;

        // Run on the device, with the same flow as the Lua function uploadScriptAndRun. The file
        // name is the editor's file name, or the TempTestFileName setting for an unsaved editor,
        // so the inline branch runs only when that setting is empty.
        jbt = new JButton("", ICON_PLAY){
            @Override
            protected void paintComponent(Graphics g) {
                // Run is recomputed on every paint and stays disabled while a stop request or its
                // own run request is pending.
                if(luaEditors.getTabCount()<=0 || stoping.get() || runStarting.get()){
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
                JButton runButton = (JButton) e.getSource();
                runStarting.set(true);
                runButton.setEnabled(false);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TSCheckAuth()) // checkinfo
                                return;

                            // The log prefix is built first. An empty prefix means the device
                            // address was unreachable, and the exception thrown then skips to the
                            // finally block.
                            String nloginjectstr = getNLogInjectionDefine();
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
                            if(luaEditors.getSelectedEditor().getOpenedFile() != null) {
                                fileName = luaEditors.getSelectedEditor().getOpenedFile().getName();
                            }else {
                                fileName = _1FCPUtils.configOptString("Editor", "TempTestFileName", "XXTColorPicker-Temp-Test.lua");
                            }

                            // The syntax check runs on the device before anything is uploaded.
                            Pair<Boolean, String> p = XXTSyntaxCheck(script);
                            if (p.getLeft()) {

                                if(fileName.equals("")) {
                                    if (!SpawnScript((String.format("%s sys.msleep(1) %s", nloginjectstr, script).getBytes(StandardCharsets.UTF_8)))) {
                                        print(_1FCPUtils._LANG("UnableToRunScriptAgain")+"\n");
                                    }
                                }else {
                                    if(XXTUploadScript(fileName, script.getBytes(StandardCharsets.UTF_8))){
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
                            // Reset on the event thread after each outcome, clearing runStarting
                            // before the button is re-enabled.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    runStarting.set(false);
                                    runButton.setEnabled(true);
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText("(Alt + R)"+_1FCPUtils._LANG("RunningTheCodeOnTheDevice"));
        runLuaButton = jbt;

        jbt = new JButton("", ICON_STOP);
        // Stop sends stopLua. On "ok", the stop and run buttons are re-enabled after 400 ms; any
        // other reply prints a notice and re-enables them at once. The stoping flag keeps the run
        // button disabled in the meantime.
        jbt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton stopButton = (JButton) e.getSource();
                stopButton.setEnabled(false);

                stoping.set(true);
                runLuaButton.setEnabled(false);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An empty byte array makes TSRunCmd send a GET.
                            String s = TSRunCmd("stopLua", null, new byte[0]).getRight();
                            if (!s.equals("ok")) {
                                print(_1FCPUtils._LANG("TheRequestWasRejectedThereMayBeNoScriptRunningOnTheDevice")+"\n");
                                EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopButton.setEnabled(true);
                                        runLuaButton.setEnabled(true);
                                        stoping.set(false);
                                    }
                                });
                            } else {
                                // After a successful stop, the re-enable waits 400 ms on its own
                                // thread.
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
                                                    stopButton.setEnabled(true);
                                                    runLuaButton.setEnabled(true);
                                                    stoping.set(false);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        } catch (Exception e) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    stopButton.setEnabled(true);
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
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setFocusable(false);
        jtoolpl.add(jbt);
        jbt.setToolTipText("(Alt + S)"+_1FCPUtils._LANG("StopsRunningCodeOnTheDevice"));
        stopLuaButton = jbt;

        // Encrypt. The device encrypts the current text, and the result is written next to the
        // script with its .lua suffix replaced by .xxt, so /a/b/test.lua becomes /a/b/test.xxt. An
        // untitled editor asks for a file instead. An empty script is refused first.
        jbt = new JButton("", ICON_DATAENC){
            @Override
            protected void paintComponent(Graphics g) {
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
                JButton encryptButton = (JButton) e.getSource();
                encryptButton.setEnabled(false);
                encripting.set(true);
                String filename = luaEditors.getSelectedEditor().getAbsolutePath();
                String script = luaEditors.getSelectedEditor().getText();
                Thread t = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {

                            // Whitespace-only scripts are refused before the device is contacted.
                            if( script.trim().equals("") ){
                                dialogErrLater(_1FCPUtils._LANG("TheContentOfTheScriptToBeEncryptedCannotBeEmpty"));
                                return ;
                            }

                            // Null means the device refused or could not be reached; any message
                            // from the device has already been printed.
                            byte[] encript = XXTEncript(script);
                            if( encript == null ){
                                return ;
                            }

                            // The file is chosen and written on the event thread while the worker
                            // waits.
                            EventQueue.invokeAndWait(new Runnable(){
                                @Override
                                public void run() {
                                    File f = null;
                                    // A path equal to the localized Untitled text means the tab
                                    // has no file, so a save dialog picks one.
                                    if (!filename.equals(_1FCPUtils._LANG("Untitled"))) {
                                        String baseName = null;
                                        if (filename.length() > 4 && filename.endsWith(".lua")) {
                                            baseName = filename.substring(0, filename.length() - 4);
                                        } else {
                                            baseName = filename;
                                        }
                                        f = new File(baseName + ".xxt");
                                    }else {
                                        JXXTFileSaver fc = new JXXTFileSaver(mainWnd);
                                        if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                                            f = fc.getSelectedFile();
                                        }
                                    }

                                    if (f != null) {
                                        try (FileOutputStream fo = new FileOutputStream(f)) {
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
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    encryptButton.setEnabled(true);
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
        jbt.setPreferredSize(JBDimension.create(new Dimension(TOOL_BTN_WIDTH, TOOL_BTN_HEIGHT)));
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

        // Dropping files on the editor area or on any editor tab opens them through the shared
        // adapter.
        DropTargetAdapter dta = fileDropTargetAdapter;
        new DropTarget(luaEditors, DnDConstants.ACTION_LINK, dta);
        luaEditors.setAddTabCallback(new Function1<_1FCPLuaEditor, Unit>() {
            @Override
            public Unit invoke(_1FCPLuaEditor editor) {
                new DropTarget(editor, DnDConstants.ACTION_LINK, dta);
                return null;
            }
        });

        // Repaints the enclosing panel so the toolbar buttons recompute their enabled state for
        // the newly selected tab.
        luaEditors.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                luaEditors.getParent().getParent().repaint();
            }
        });

        // The find and replace bars share one search context and slide in below the editors. The
        // menu shortcut with F or R shows them, and the toolbar buttons fire the same actions.
        CollapsibleSectionPanel csp = new CollapsibleSectionPanel();
        FindDialog findDialog = new FindDialog(mainWnd,luaEditors);
        FindToolBar findToolBar = new FindToolBar(luaEditors);
        findToolBar.setSearchContext(findDialog.getSearchContext());
        ReplaceToolBar replaceToolBar = new ReplaceToolBar(luaEditors);
        replaceToolBar.setSearchContext(findDialog.getSearchContext());
        csp.add(luaEditors);
        int ctrl = getToolkit().getMenuShortcutKeyMask();
        //
        // Add a couple of accelerators to reveal the find/replace panels.
        //
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, ctrl);
        Action a = csp.addBottomComponent(ks, findToolBar);
        findButton.addActionListener(a);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_R, ctrl);
        a = csp.addBottomComponent(ks, replaceToolBar);
        replaceButton.addActionListener(a);
        jp.add(csp);

        splitPane.setOneTouchExpandable(true);
        splitPane.getBottomComponent().setMinimumSize(new Dimension());
        splitPane.setTopComponent(jp);
        splitPane.setResizeWeight(0.00D);
        splitPane.setDividerLocation(0.00D);
        return splitPane;
    }

    private void openDevicesForm() {
        // Shows the device dialog below the Devices button. With a token, the token, expiry and
        // address are stored, the label shows the address, and on the first connection the label
        // gets a click handler that opens the device in the browser. Without a token, an expired
        // or missing token is cleared.
        _1FCPDevicesWnd d = new _1FCPDevicesWnd(deviceFinder, connectedDeviceIP, connectedDevicePort);
        Point loc = deviceListButton.getLocationOnScreen();
        d.setTitle(_1FCPUtils._LANG("ConnectToADevice"));
        d.setLocation((int)loc.getX(), (int)loc.getY() + deviceListButton.getHeight());
        d.setModal(true);
        d.setVisible(true);
        if (d.getToken() != null) {

            // Empty label text means there was no earlier connection, so the click handler is
            // added only once.
            if (connectedDeviceLabel.getText().isEmpty()) {
                /* First connect */
                connectedDeviceLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                connectedDeviceLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        try {
                            Desktop.getDesktop().browse(URI.create("http://" + connectedDeviceIP + ":" + connectedDevicePort));
                        } catch (Exception e1) {
                            dialogErr(e1.toString());
                        }
                    }
                });
            }

            tsToken = d.getToken();
            tsTokenExpireTime = d.getExpireTime();
            connectedDeviceIP = d.getConnectedDeviceIP();
            connectedDevicePort = d.getConnectedDevicePort();
            connectedDeviceLabel.setText("    " + _1FCPUtils._LANG("Connected") + ": " + connectedDeviceIP + ":" + connectedDevicePort);
        } else {
            if (tsTokenExpireTime < _1FCPUtils.currentTimeSeconds() || tsToken == null) {
                deviceListButton.setText(_1FCPUtils._LANG("Devices"));
                tsToken = null;
            }

        }
        d.dispose();
    }

    private boolean TSCheckAuth() {
        // With no token or an expired one, opens the device dialog and reports whether a token
        // exists afterwards; otherwise returns true. Worker threads also call it before device
        // requests.
        if (tsTokenExpireTime < _1FCPUtils.currentTimeSeconds() || tsToken == null) {
            deviceListButton.setText(_1FCPUtils._LANG("Devices"));
            tsToken = null;
            openDevicesForm();
            return tsToken != null;
        }
        return true;
    }

    private Component createBottomPane() {
        // Log area: a read-only editor themed to match the look and feel, with a monospaced font
        // for every style and a Clear All Logs button below it.
        JToolBar bottomBar = new JToolBar();

        /* bottom */
        JPanel bottomBar2 = new JPanel(new BorderLayout());

        try {
            if (lafColor.equals("dark")) {
                Theme theme = Theme.load(getClass().getResourceAsStream(
                        "/org/fife/ui/rsyntaxtextarea/themes/monokai.xml"));
                theme.apply(logEditor);
            }
            else {
                Theme theme = Theme
                        .load(getClass().getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/default-alt.xml"));
                theme.apply(logEditor);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        logEditor.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
        SyntaxScheme ss = logEditor.getSyntaxScheme();
        // The scheme is cloned, restyled and then set back on the log view.
        ss = (SyntaxScheme) ss.clone();
        for (int i = 0; i < ss.getStyleCount(); i++) {
            if (ss.getStyle(i) != null) {
                ss.getStyle(i).font = FONT_MONO_000_012;
            }
        }

        logEditor.setSyntaxScheme(ss);
        logEditor.setFont(FONT_MONO_000_012);
        logEditor.setEditable(false);
        RTextScrollPane rtsp = new RTextScrollPane(logEditor);
        rtsp.setFont(JBFont.create(new Font("Monospaced", Font.PLAIN, 18)));
        bottomBar2.add(rtsp);

        JButton jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("ClearAllLogs")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                logEditor.setText("");
                logEditor.setCaretPosition(0);
            }
        });

        clearLogsButton = jbt;
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setFocusable(false);
        jbt.setToolTipText(_1FCPUtils._LANG("ClearAllLogs"));
        jbt.setPreferredSize(JBDimension.create(new Dimension(0, 25)));

        bottomBar2.add(jbt, BorderLayout.SOUTH);

        /* packing */
        JPanel bottomPane = new JPanel(new BorderLayout());
        bottomPane.add(bottomBar, BorderLayout.SOUTH);
        bottomPane.add(bottomBar2);
        return bottomPane;
    }

    private JPanel createZoomBoxPanel() {
        // Magnifier box: the grid toggle above the zoom panel, which starts with a blank picture
        // in the window background color.
        JPanel zoomFrmBox = new JPanel(new BorderLayout());
        JPanel zoomFrm = new JPanel();
        zoomPanel.setGridOn(isGridOn);
        zoomPanel.setLayout(null);
        zoomPanel.setPreferredSize(new Dimension(ZOOM_SIDE_LEN, ZOOM_SIDE_LEN));
        zoomPanel.setBorder(BorderFactory.createTitledBorder(""));
        zoomFrm.add(zoomPanel);
        JToggleButton zoomGridSwitcher = new JToggleButton(new AbstractAction(_1FCPUtils._LANG("GridToggle")){
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton b = (JToggleButton)e.getSource();
                isGridOn = b.getModel().isSelected();
                zoomPanel.setGridOn(isGridOn);
                zoomPanel.repaint();
            }
        });
        zoomGridSwitcher.setToolTipText(_1FCPUtils._LANG("GridForMagnifyingBelowToggle"));
        zoomGridSwitcher.setFocusable(false);
        zoomGridSwitcher.setFont(FONT_SANSSERIF_000_013);
        zoomGridSwitcher.setPreferredSize(JBDimension.create(new Dimension(0, 25)));
        zoomGridSwitcher.getModel().setSelected(isGridOn);
        zoomFrmBox.add(zoomGridSwitcher, BorderLayout.NORTH);
        zoomFrmBox.add(zoomFrm, BorderLayout.CENTER);

        /* Blank initial picture in the window background colour */
        BufferedImage bi = new BufferedImage(ZOOM_SIDE_LEN, ZOOM_SIDE_LEN, BufferedImage.TYPE_INT_RGB);
        Graphics gg = bi.getGraphics();
        gg.setColor(mp.getBackground());
        gg.fillRect(0, 0, ZOOM_SIDE_LEN, ZOOM_SIDE_LEN);
        zoomPanel.setPicture(bi);
        return zoomFrmBox;
    }

    private class ColorRegistersColorCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            // Fills the swatch column with the row's register color.
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (column == 2) {
                setBackground(extraColorRegisters.get(row).getColor());
                setBorder(BorderFactory.createTitledBorder(""));
            }
            return comp;
        }
    }

    private void refreshExtraPosColorsTable(JTable table) {
        // Rebuilds the extras table from the two lists, with a Delete button, the text, a color
        // swatch and the script index 11 + i in each row. Only column 0 is editable, so
        // ButtonColumn can take clicks there. A fresh model is set on each call, so the renderers
        // and the button column are installed again.
        DefaultTableModel model = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                if (column == 0) {
                    return true;
                }
                return false;
            }

            @Override
            public int getColumnCount() {
                return 4;
            }
        };

        /* Data set and content */
        model.addColumn("");
        model.addColumn("");
        model.addColumn("");
        model.addColumn("");

        // extraColorRegisters and extraColorRegistersString are parallel lists in the same order; a
        // register written without a text shows an empty text.
        for (int i = 0; i < extraColorRegisters.size(); i++) {
            Vector<String> row = new Vector<String>();
            row.add(_1FCPUtils._LANG("Delete"));
            row.add(getExtraPosColorsRegisterText(i));
            row.add("");
            row.add(String.valueOf(11 + i));
            model.addRow(row);
        }

        table.setModel(model);
        table.getColumnModel().getColumn(0).setPreferredWidth(JBUI.scale(60));
        table.getColumnModel().getColumn(1).setPreferredWidth(JBUI.scale(150));
        table.getColumnModel().getColumn(2).setPreferredWidth(JBUI.scale(18));
        table.getColumnModel().getColumn(3).setPreferredWidth(JBUI.scale(38));
        table.setRowHeight(JBUI.scale(22));
        Action delete = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JTable table = (JTable) e.getSource();
                // The action command carries the clicked row as text.
                int modelRow = Integer.valueOf(e.getActionCommand());
                table.getModel().getValueAt(modelRow, 0);
                SwingUtilities.windowForComponent(table);
                DefaultTableModel model = (DefaultTableModel) table.getModel();
                model.removeRow(modelRow);
                // Both lists drop the entry, so later rows shift down: deleting row 1 of 3 turns
                // the former index 13 into 12.
                extraColorRegisters.remove(modelRow);
                extraColorRegistersString.remove(modelRow);
                refreshExtraPosColorsTable(table);
            }
        };
        new ButtonColumn(table, delete, 0);

        table.setFont(FONT_MONO_000_012);
        table.getColumnModel().getColumn(2).setCellRenderer(new ColorRegistersColorCellRenderer());
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        table.getColumnModel().getColumn(3).setCellRenderer(centerRenderer);
        mainWnd.repaint();
    }

    private JComponent createRightTopPanel() {
        // Register panel on a grid: the zoom info in row 0, the custom format chooser in row 1,
        // the ten register rows in rows 2..11, the extras table in row 12, and Clear All, Generate
        // and the master Mark toggle in row 13.
        GridBagLayout gbl = new GridBagLayout();
        JPanel p = new JPanel(gbl);

        JPanel rightTopPane = new JPanel();
        rightTopPane.add(p);

        // One action for all eleven clear buttons; the event source identifies the index.
        AbstractAction clearButtonAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < 11; i++) {
                    if (e.getSource() == clearButtons[i]) {
                        clearButtonsCallback(i);
                        mainWnd.repaint();
                    }
                }
            }
        };

        MouseAdapter textFieldDoubleClickAction = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    for (int i = 0; i < 10; i++) {
                        if (e.getSource() == textFields[i]) {
                            textFieldDoubleClickCallback(i);
                        }
                    }
                }
            }
        };

        KeyAdapter textFieldKeyPressAction = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                for (int i = 0; i < 10; i++) {
                    if (e.getSource() == textFields[i]) {
                        textFieldKeyPressedCallback(e, i);
                    }
                }
            }
        };

        // A double click first delivers a click with count 1, so the single-click callback also
        // runs before the double-click one.
        MouseAdapter colorLabelDoubleClickAction = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    for (int i = 0; i < 10; i++) {
                        if (e.getSource() == colorLabels[i]) {
                            colorLabelDoubleClickCallback(i);
                        }
                    }
                }
                else if (e.getClickCount() == 1) {
                    for (int i = 0; i < 10; i++) {
                        if (e.getSource() == colorLabels[i]) {
                            colorLabelClickCallback(i);
                        }
                    }
                }
            }
        };

        zoomInfoTextArea.setFont(FONT_MONO_000_012);
        zoomInfoTextArea.setRows(1);
        zoomInfoTextArea.setEditable(false);
        zoomInfoTextArea.setBackground(mp.getBackground());
        JScrollPane jsp = new JScrollPane(zoomInfoTextArea);
        jsp.setPreferredSize(JBDimension.create(new Dimension(270, 30)));
        p.add(jsp);
        gbl.setConstraints(jsp, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        JLabel jlb = new JLabel(_1FCPUtils._LANG("CustomFormat"));
        jlb.setFont(FONT_SANSSERIF_000_013);
        jlb.setPreferredSize(JBDimension.create(new Dimension(55, 25)));

        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem revealMenuItem = new JMenuItem(_1FCPUtils._LANG("RevealCustomFormatInExplorer"));
        revealMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                revealSelectedCustomFormatInFileManager();
            }
        });
        popupMenu.add(revealMenuItem);
        jlb.setComponentPopupMenu(popupMenu);

        p.add(jlb);
        gbl.setConstraints(jlb, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
        customFormatChooser.setFont(FONT_MONO_000_012);
        customFormatChooser.setPreferredSize(JBDimension.create(new Dimension(160, 25)));
        p.add(customFormatChooser);
        gbl.setConstraints(customFormatChooser, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
        JButton jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("Config")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                confButtonClickCallback();
            }
        });
        confCFButton = jbt;
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setPreferredSize(JBDimension.create(new Dimension(50, 25)));
        jbt.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        jbt.setToolTipText(_1FCPUtils._LANG("ConfigureTheOptionsForTheCustomFormatSelectedInTheLeftDropList"));
        p.add(jbt);
        gbl.setConstraints(jbt, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));

        for (int i = 0; i < 10; i++) {
            // Col 0: Clear Button
            clearButtons[i] = new JButton(clearButtonAction);
            clearButtons[i].setFont(FONT_SANSSERIF_000_013);
            // Rows are labelled 1..9 in array order; element 9 is relabelled 0 after the loop.
            clearButtons[i].setText(_1FCPUtils._LANG("Clear") + " " + (i + 1));
            clearButtons[i].setToolTipText("(Shift + " + (i+1) + ")" + _1FCPUtils._LANG("ClearTheContentsOfTheFieldOnTheRight"));
            clearButtons[i].setPreferredSize(JBDimension.create(new Dimension(60, 25)));
            clearButtons[i].setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
            p.add(clearButtons[i]);
            gbl.setConstraints(clearButtons[i], new GridBagConstraints(0, i + 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // Col 1: TextField
            textFields[i] = new JTextField();
            textFields[i].setFont(FONT_MONO_000_012);
            textFields[i].setPreferredSize(JBDimension.create(new Dimension(142, 25)));
            textFields[i].setEditable(false);
            textFields[i].addMouseListener(textFieldDoubleClickAction);
            textFields[i].addKeyListener(textFieldKeyPressAction);
            p.add(textFields[i]);
            gbl.setConstraints(textFields[i],
                    new GridBagConstraints(1, i + 2, 2, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            colorLabels[i] = new JLabel("");
            colorLabels[i].setOpaque(true);
            colorLabels[i].setPreferredSize(JBDimension.create(new Dimension(18, 21)));
            colorLabels[i].setBorder(BorderFactory.createTitledBorder(""));
            colorLabels[i].addMouseListener(colorLabelDoubleClickAction);
            p.add(colorLabels[i]);
            gbl.setConstraints(colorLabels[i],
                    new GridBagConstraints(3, i + 2, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // The toggles only request a repaint; redrawImagePanel reads their state while
            // painting.
            markButtons[i] = new JToggleButton(new AbstractAction(MARK_SWITCHER_TEXT[i]) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    mainWnd.repaint();
                }
            });
            markButtons[i].setToolTipText(_1FCPUtils._LANG("ItIsUsedToDisplayTheCurrentPoscolorPositionOnTheImageTheBottomMarkToggleMustBeOpenedToTakeEffect"));
            markButtons[i].setFont(FONT_SANSSERIF_000_013);
            markButtons[i].setPreferredSize(JBDimension.create(new Dimension(50, 25)));
            markButtons[i].setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
            p.add(markButtons[i]);
            gbl.setConstraints(markButtons[i],
                    new GridBagConstraints(4, i + 2, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }
        // Element 9 holds slot 0, so its label and tooltip read 0.
        clearButtons[9].setText(_1FCPUtils._LANG("Clear") + " 0");
        clearButtons[9].setToolTipText("(Shift + 0)" + _1FCPUtils._LANG("ClearTheContentsOfTheFieldOnTheRight"));
        markButtons[9].setToolTipText(_1FCPUtils._LANG("ItIsUsedToDisplayTheCurrentPoscolorPositionOnTheImageTheBottomMarkToggleMustBeOpenedToTakeEffect"));

        JTable jt = new JTable();
        extraPosColorsTable = jt;
        // The header is given zero height, which hides it.
        jt.getTableHeader().setPreferredSize(JBDimension.create(new Dimension(0, 0)));
        if (lafColor.equals("dark")) jt.setSelectionBackground(new Color(0x214283));
        else jt.setSelectionBackground(new Color(0xB8CFE5));
        jt.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        refreshExtraPosColorsTable(jt);
        JScrollPane scrollPane = new JScrollPane(jt);
        p.add(scrollPane);
        scrollPane.setViewportView(jt);
        scrollPane.setPreferredSize(JBDimension.create(new Dimension(270, 100)));
        scrollPane.setMinimumSize(JBDimension.create(new Dimension(270, 100)));
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        gbl.setConstraints(scrollPane, new GridBagConstraints(0, 12, 6, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));

        // A double click on column 1 or 2 and a single click on column 2 go to Lua with the script
        // index of the row.
        jt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (e.getClickCount() == 2) {
                        JTable t = (JTable) e.getSource();
                        int row = t.rowAtPoint( e.getPoint() );
                        int col = t.columnAtPoint( e.getPoint() );
                        if (col == 1) extraPosColorFieldDoubleClick(row);
                        else if (col == 2) extraColorLabelDoubleClick(row);
                    }
                    else if (e.getClickCount() == 1) {
                        JTable t = (JTable) e.getSource();
                        int row = t.rowAtPoint( e.getPoint() );
                        int col = t.columnAtPoint( e.getPoint() );
                        if (col == 2) extraColorLabelClick(row);
                    }
                }
                super.mouseClicked(e);
            }
        });
        // Keys pressed in the table go to Lua with the selected row; with no selection nothing is
        // sent.
        jt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                JTable t = (JTable) e.getSource();
                int row = t.getSelectedRow();
                if (row >= 0) {
                    extraPosColorFieldKeyPressed(e, row);
                }
            }
        });

        // Bottom row of the grid, below the extras table in row 12.
        int idx = 13;
        clearButtons[10] = new JButton(clearButtonAction);
        clearButtons[10].setFont(FONT_SANSSERIF_000_013);
        clearButtons[10].setText(_1FCPUtils._LANG("ClearAll") + "(Z)");
        clearButtons[10].setToolTipText("(Z)" + _1FCPUtils._LANG("ClearTheContentsOfAllFieldsAbove"));
        clearButtons[10].setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        clearButtons[10].setPreferredSize(JBDimension.create(new Dimension(60, 25)));
        p.add(clearButtons[10]);
        gbl.setConstraints(clearButtons[10],
                new GridBagConstraints(0, idx, 2, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));

        makeScriptsButton = new JButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                makeScriptsButtonCallback();
            }
        });
        makeScriptsButton.setFont(FONT_SANSSERIF_000_013);
        makeScriptsButton.setText(_1FCPUtils._LANG("GeneratingCode") + "(F)");
        makeScriptsButton.setToolTipText("(F)" + _1FCPUtils._LANG("GenerateLuaCodeFromACustomFormat"));
        makeScriptsButton.setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        makeScriptsButton.setPreferredSize(JBDimension.create(new Dimension(160, 25)));
        p.add(makeScriptsButton);
        gbl.setConstraints(makeScriptsButton,
                new GridBagConstraints(1, idx, 3, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));

        markButtons[10] = new JToggleButton(new AbstractAction(_1FCPUtils._LANG("MarkToggle")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                mainWnd.repaint();
            }
        });
        markButtons[10].setFont(FONT_SANSSERIF_000_013);
        markButtons[10].setMargin(JBInsets.create(new Insets(0, 0, 0, 0)));
        markButtons[10].setToolTipText(_1FCPUtils._LANG("TurnTheDisplayMarkOnOrOff"));
        markButtons[10].setFont(FONT_SANSSERIF_000_013);
        markButtons[10].setPreferredSize(JBDimension.create(new Dimension(50, 25)));
        p.add(markButtons[10]);
        gbl.setConstraints(markButtons[10],
                new GridBagConstraints(4, idx, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
        return rightTopPane;
    }

    class ResultsTableCellTextAreaRenderer extends JTextArea implements TableCellRenderer {
        /**
         * Renders results as wrapped text. Cells that contain a newline get 40-pixel rows and
         * others get 25-pixel rows. Rows alternate colors by theme, and a selected row takes the
         * table's selection color.
         */
        private final Color ODD_ROW_COLOR_LIGHT = new Color(0xFFF2E3);
        private final Color EVEN_ROW_COLOR_LIGHT = new Color(0xE3F2FF);
        private final Color ODD_ROW_COLOR_DARK = new Color(0x303334);
        private final Color EVEN_ROW_COLOR_DARK = new Color(0x2B2B2B);
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String txt = (String) value;
            setText(txt);
            String[] sa = txt.split("\n", 2);
            if (sa.length > 1) {
                // The height is set only when it differs, since setting a row height triggers a
                // new layout and repaint.
                if (table.getRowHeight(row) != JBUI.scale(40)) {
                    table.setRowHeight(row, JBUI.scale(40));
                }
            } else {
                if (table.getRowHeight(row) != JBUI.scale(25)) {
                    table.setRowHeight(row, JBUI.scale(25));
                }
            }
            if (isSelected) {
                setBackground(table.getSelectionBackground());
            }
            else if (row % 2 == 0) {
                if (lafColor.equals("dark")) setBackground(EVEN_ROW_COLOR_DARK);
                else setBackground(EVEN_ROW_COLOR_LIGHT);
            }
            else {
                if (lafColor.equals("dark")) setBackground(ODD_ROW_COLOR_DARK);
                else setBackground(ODD_ROW_COLOR_LIGHT);
            }
            return this;
        }
    }

    private JComponent createRightCenterPanel() {
        // Results table. A right click, or a Ctrl-click on macOS, selects the row and calls the
        // Lua right-click callback; a left double click calls the double-click callback.
        JTable jt = new JTable();
        resultsTable = jt;
        if (lafColor.equals("dark")) jt.setSelectionBackground(new Color(0x214283));
        else jt.setSelectionBackground(new Color(0xB8CFE5));
        jt.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jt.setDefaultRenderer(Object.class, new ResultsTableCellTextAreaRenderer());

        jt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // On macOS, Ctrl with the left button counts as a right click.
                if (SwingUtilities.isRightMouseButton(e) || (isMac && SwingUtilities.isLeftMouseButton(e) && e.isControlDown())) {
                    JTable t = (JTable) e.getSource();
                    int row = t.rowAtPoint( e.getPoint() );
                    int col = t.columnAtPoint( e.getPoint() );
                    t.setRowSelectionInterval(row, row);
                    resultsTableRightClickCallback(e, row, col);
                }
                else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    JTable t = (JTable) e.getSource();
                    int row = t.rowAtPoint( e.getPoint() );
                    int col = t.columnAtPoint( e.getPoint() );
                    resultsTableDoubleClickCallback(e, row, col);
                }
            }
        });

        JScrollPane scroll = new JScrollPane(jt);
        jt.getTableHeader().setPreferredSize(JBDimension.create(new Dimension(0, 0)));
        scroll.setPreferredSize(JBDimension.create(new Dimension(270, 44)));
        scroll.setMinimumSize(JBDimension.create(new Dimension(270, 44)));
        return scroll;
    }

	/**
	 * Two rows of coordinate spinners: A, x1, y1, S, x2, y2 for AS, and X, x1, y1, C, x2, y2 for
	 * XC. The change listener copies all four spinners into the rectangle's Insets on any change.
	 */
	private JComponent createRightBottomPanel()
	{
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0);
		JPanel jp = new JPanel(gbl);
		
		jp.setPreferredSize(JBDimension.create(new Dimension(270, 44)));

		ChangeListener clnr = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int sx = (int) spinnerAS[0].getValue();
				int sy = (int) spinnerAS[1].getValue();
				int ex = (int) spinnerAS[2].getValue();
				int ey = (int) spinnerAS[3].getValue();
				// The Insets order is top, left, bottom, right, so the y value goes first.
				insetsRectAS.set(sy, sx, ey, ex);
				mainWnd.repaint();
			}
		};
		
		JSpinner jspnr;
		JButton jbt;
		
		gbc.gridy=0;
		gbc.gridheight=1;

		gbc.gridx=0;
		gbc.gridwidth=1;
		// The A, S, X and C buttons send their letter to the Lua onASXCButtonClick callback.
		class ASXCButtonAction extends AbstractAction {

			private String name;

			public ASXCButtonAction(String name) {
				super(name);
				this.name = name;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					final Globals _G = theLuaState;
					LuaValue onASXCButtonClick = _G.get("package").get("1func").get("callbacks").get("onASXCButtonClick");
					if (onASXCButtonClick.isnil())
						dialogErr("No such function 'onASXCButtonClick'.");
					else
						onASXCButtonClick.call(name);
				} catch (Exception ee) {
					ee.printStackTrace();
					dialogErr("package['1func'].callbacks.onASXCButtonClick error.\n" + ee.getLocalizedMessage());
				}
			}
		}
		jbt = new JButton(new ASXCButtonAction("A"));
		jbt.setFont(FONT_MONO_000_012);
		jbt.setToolTipText(String.format( _LANG("ClickDirectlyToCopyTheRighthandCoordinatesAndXXXToJumpTheMousePointerToThatPositionOnTheImage"), "Shift + A"));

		jbt.setMargin(new Insets(0,0,0,0));
		jp.add(jbt, gbc);

		gbc.gridx=1;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		// Each spinner edits with an integer-only format and copies its value to the clipboard on
		// a double click.
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		// Double-clicking a spinner copies its value to the clipboard
		class JSpinnerDoubleClickCopyMouseAdapter extends MouseAdapter {
			private JSpinner spinner;
			public JSpinnerDoubleClickCopyMouseAdapter(JSpinner jspnr) {
				spinner = jspnr;
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2)
					Toolkit.getDefaultToolkit().getSystemClipboard()
							.setContents(new StringSelection(spinner.getValue().toString()), null);
			}
		};

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerAS[0] = jspnr;

		gbc.gridx=3;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerAS[1] = jspnr;

		gbc.gridx=5;
		gbc.gridwidth=1;
		jbt = new JButton(new ASXCButtonAction("S"));
		jbt.setFont(FONT_MONO_000_012);
		jbt.setToolTipText(String.format( _LANG("ClickDirectlyToCopyTheRighthandCoordinatesAndXXXToJumpTheMousePointerToThatPositionOnTheImage"), "Shift + S"));

		jbt.setMargin(new Insets(0,0,0,0));
		jp.add(jbt, gbc);

		gbc.gridx=6;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerAS[2] = jspnr;

		gbc.gridx=8;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerAS[3] = jspnr;

		// A second listener for the XC spinners, which writes insetsRectXC.
		clnr = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int sx = (int) spinnerXC[0].getValue();
				int sy = (int) spinnerXC[1].getValue();
				int ex = (int) spinnerXC[2].getValue();
				int ey = (int) spinnerXC[3].getValue();
				insetsRectXC.set(sy, sx, ey, ex);
				mainWnd.repaint();
			}
		};
		gbc.gridy=1;

		gbc.gridx=0;
		gbc.gridwidth=1;
		jbt = new JButton(new ASXCButtonAction("X"));
		jbt.setFont(FONT_MONO_000_012);
		jbt.setToolTipText(String.format( _LANG("ClickDirectlyToCopyTheRighthandCoordinatesAndXXXToJumpTheMousePointerToThatPositionOnTheImage"), "Shift + X"));

		jbt.setMargin(new Insets(0,0,0,0));
		jp.add(jbt, gbc);

		gbc.gridx=1;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerXC[0] = jspnr;

		gbc.gridx=3;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, new GridBagConstraints(3, 1, 2, 1, .0, .0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerXC[1] = jspnr;

		gbc.gridx=5;
		gbc.gridwidth=1;
		jbt = new JButton(new ASXCButtonAction("C"));
		jbt.setFont(FONT_MONO_000_012);
		jbt.setToolTipText(String.format( _LANG("ClickDirectlyToCopyTheRighthandCoordinatesAndXXXToJumpTheMousePointerToThatPositionOnTheImage"), "Shift + C"));

		jbt.setMargin(new Insets(0,0,0,0));
		jp.add(jbt, gbc);

		gbc.gridx=6;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerXC[2] = jspnr;

		gbc.gridx=8;
		gbc.gridwidth=2;
		jspnr = new JSpinner(new SpinnerNumberModel());
		jspnr.setFont(FONT_MONO_000_010);
		jspnr.setEditor(new JSpinner.NumberEditor(jspnr,"#"));
		jp.add(jspnr, gbc);

		jspnr.addChangeListener(clnr);

		((JSpinner.DefaultEditor) jspnr.getEditor()).getTextField()
				.addMouseListener(new JSpinnerDoubleClickCopyMouseAdapter(jspnr));
		spinnerXC[3] = jspnr;
		
		return jp;
	}

	
	private JComponent createRightPanel()
	{
		// Right column: a vertical split with the magnifier on top and a scrollable panel of
		// registers, results and spinners below it.
		final JSplitPane splitPane = new JSplitPane();
		mainSplitPanes.add(splitPane);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

		splitPane.setTopComponent(createZoomBoxPanel());
		
		splitPane.setOneTouchExpandable(false);
		splitPane.setResizeWeight(.0);
		// The divider starts just below the magnifier, at its side plus 35 scaled pixels.
		splitPane.setDividerLocation(ZOOM_SIDE_LEN + JBUI.scale(35));
		// Keep the divider pinned below the zoom box unless it has been collapsed
		splitPane.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				JSplitPane p = (JSplitPane)evt.getSource();
				// Any property change while the divider is lower than 20 pixels snaps it back
				// under the magnifier, so the divider sits either there or collapsed.
				if (p.getDividerLocation() > JBUI.scale(20)) {
					p.setDividerLocation(ZOOM_SIDE_LEN + JBUI.scale(35));
					mp.updateUI();
				}
			}
		});
		// Double-clicking the divider toggles the zoom box between collapsed and shown
		((BasicSplitPaneUI)splitPane.getUI()).getDivider().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2) {
					// A double click collapses the magnifier to 0, or restores it when it is
					// collapsed.
					if (splitPane.getDividerLocation() > JBUI.scale(20)) {
						splitPane.getTopComponent().setMinimumSize(new Dimension());
						splitPane.setDividerLocation(0);
					}
					else {
						splitPane.setDividerLocation(ZOOM_SIDE_LEN + JBUI.scale(35));
						mp.updateUI();
					}
				}
			}
		});

		JPanel rightPane = new JPanel(new BorderLayout());
		
		rightPane.add(createRightTopPanel(), BorderLayout.NORTH);
		
		rightPane.add(createRightCenterPanel(), BorderLayout.CENTER);
		
		rightPane.add(createRightBottomPanel(), BorderLayout.SOUTH);
		
		// The register, results and spinner panels scroll together when the column is shorter than
		// they are.
		JScrollPane rightJSPane = new JScrollPane();
		rightJSPane.setPreferredSize(new Dimension(RIGHT_PANEL_WIDTH, 0));
		rightJSPane.add(rightPane);
		rightJSPane.setViewportView(rightPane);

		splitPane.setBottomComponent(rightJSPane);
		splitPane.setBorder(BorderFactory.createTitledBorder(""));
		
		return splitPane;
	}

	// Opens the file as an image; if it cannot be decoded as one, falls back to opening it as a Lua script
	private boolean openFile(final File f) {
		// Returns true when the file opened or was already open by absolute path, and false after
		// an error dialog. An unreadable file reports FileCannotBeAccessed.
		try {
			if (!tabbedImageScrollPane.isOpenedFileName(f.getAbsolutePath())) {
				InputStream fin = new BufferedInputStream(new FileInputStream(f));
				ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, _LANG("Reading"), fin);
				tabbedImageScrollPane.addTabEx(f.getName(), loadImage(pmis)).setOpenedFile(f);
				tabbedImageScrollPane.addOpenedFileName(f.getAbsolutePath());
				// Shrinking the width by one pixel and restoring it forces a relayout, so the new
				// tab is laid out.
				setSize(getSize().width - 1, getSize().height);
				setSize(getSize().width + 1, getSize().height);
			}
			return true;
		}
		catch (IOException ee) {
			ee.printStackTrace();
			dialogErr(_LANG("FileCannotBeAccessed"));
		}
		catch (NullPointerException e) {
			try {
				// Files that fail to decode as images and are not .lua are reported as invalid.
				if (!f.getPath().endsWith(".lua")) {
					dialogErr(_LANG("InvalidFile"));
					return false;
				} else {
					if (!luaEditors.isOpenedFileName(f.getAbsolutePath())) {
						FileInputStream fin = new FileInputStream(f);
						ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, _LANG("Reading"), fin);
						String txt = readInputStreamString(pmis, "UTF-8");
						_1FCPLuaEditor editor = luaEditors.addTabEx(f.getName(), f.getAbsolutePath());
						luaEditors.getSelectedEditor().addKeyListener(editorKeyAdapter);
						editor.setText(txt);
						editor.setCaretPosition(0);
						editor.saveDone();
						luaEditors.setToolTipTextAt(luaEditors.getSelectedIndex(), f.getAbsolutePath());
					}
					return true;
				}
			} catch (IOException ee) {
				ee.printStackTrace();
				dialogErr(_LANG("FileCannotBeAccessed"));
				return false;
			}
		}
		return false;
	}

	public void openFileByName(final String filename) {
		// Deferred to the event thread, so it may be called from other threads.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				openFile(new File(filename));
			}
		});
	}

	public void openFilesByName(final String[] filenames) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (String fn : filenames) {
					openFile(new File(fn));
				}
			}
		});
	}

	private void createDropFileAdapter() {
		// Drop handler shared by the content pane, the image tabs and the editors. File lists are
		// accepted as links and each file goes through openFile; other data is rejected.
		fileDropTargetAdapter = new DropTargetAdapter() {
			@SuppressWarnings("unchecked")
			@Override
			public void drop(DropTargetDropEvent dtde) {
				try {
					Transferable tf = dtde.getTransferable();
					if (tf.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						dtde.acceptDrop(DnDConstants.ACTION_LINK);
						List<File> list = (List<File>) dtde.getTransferable()
								.getTransferData(DataFlavor.javaFileListFlavor);
						// Each dropped file opens in turn: images as image tabs and .lua files as
						// editor tabs.
						for (File f : list) {
							openFile(f);
						}
					} else {
						dtde.rejectDrop();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new DropTarget(mp, DnDConstants.ACTION_LINK, fileDropTargetAdapter);
	}

	private void createMenuBar() {
		// A File menu whose Open item opens the chosen file as an image tab.
		fileMenu.add(new AbstractAction("Open") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.showOpenDialog(null);
				selectedFile = fc.getSelectedFile();
				if (selectedFile != null) {
					try {
						if (!tabbedImageScrollPane.isOpenedFileName(selectedFile.getAbsolutePath())) {
							tabbedImageScrollPane.addTabEx(selectedFile);
							setSize(getSize().width - 1, getSize().height);
							setSize(getSize().width + 1, getSize().height);
						}
					} catch (IOException ex) {
						ex.printStackTrace();
						dialogErr(_LANG("FileCannotBeAccessed"));
					}
					catch (NullPointerException ex) {
						ex.printStackTrace();
						dialogErr(_LANG("InvalidFile"));
					}
				}
				else
					System.out.print("cancel selected");
			}
		});
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);
	}

	
	
	public int getLogServerPort() {
		return logServerPort.get();
	}

	private void initColorRegisters() {
		// (-1, -1, -1) is the unset marker that the overlay skips.
		for (int i = 0;i < 10;i ++)
		{
			colorRegisters[i] = new PosColor(-1, -1, -1);
		}
	}

	
	public static void dialogErr(String msg) {
		// Beeps and shows a modal error owned by sharedWnd. Worker threads in this class use
		// dialogErrLater, which runs it on the event thread.
		Toolkit.getDefaultToolkit().beep();
		JOptionPane.showMessageDialog(sharedWnd, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void dialogErrLater(final String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				dialogErr(msg);
			}
		});
	}

    private void init() {
        // Builds the window on the event thread. The drop adapter is created before any panel that
        // captures it, split panes are created in the order their settings are keyed, and the Lua
        // state follows the panels. The log server and device finder start next, closing is routed
        // through windowClosing, and settings are loaded once the window is visible.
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
        mainSplitPanes.add(leftPane);

        leftPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A resize weight of 1 gives extra height to the editor and image area, while the log
        // keeps its size.
        leftPane.setResizeWeight(1);
        leftPane.setOneTouchExpandable(false);
        leftPane.setContinuousLayout(true);
        leftPane.setDividerSize(10);

        ((BasicSplitPaneUI) leftPane.getUI()).getDivider()
                .addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        if (e.getClickCount() >= 2) {
                            // A double click collapses the log with JSplitPaneEx's contract when
                            // the log has room, and expands it otherwise.
                            if (leftPane.getDividerLocation() < leftPane.getSize().height - JBUI.scale(20)) {
                                leftPane.contract();
                            } else {
                                leftPane.expand();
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
        // Keeps the right column at its fixed width while the window resizes. Unless the right
        // side is collapsed, the divider is moved to width - 333 + 18 at 100% scaling, which is
        // 885 for a 1200-pixel pane.
        jmp.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                JSplitPane splitPane = (JSplitPane) evt.getSource();
                if (splitPane.getDividerLocation() < splitPane.getSize().width - 20 && 20 < splitPane.getSize().width - RIGHT_PANEL_WIDTH) {
                    splitPane.setDividerLocation(splitPane.getSize().width - RIGHT_PANEL_WIDTH + JBUI.scale(18));
                    mp.updateUI();
                }
            }
        });

        ((BasicSplitPaneUI) jmp.getUI()).getDivider()
                .addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        if (e.getClickCount() >= 2) {
                            if (jmp.getDividerLocation() < jmp.getSize().width - JBUI.scale(20)) {
                                jmp.getRightComponent().setMinimumSize(new Dimension());
                                jmp.setDividerLocation(1.0);
                            } else {
                                jmp.setDividerLocation(jmp.getSize().width - RIGHT_PANEL_WIDTH + JBUI.scale(18));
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
            // On failure, UsingJC is stored as false in the Options settings and the process
            // exits.
            initTheLuaState();
        } catch (Exception e) {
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

        // Closing goes through windowClosing, which can refuse it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                { // try close all
                    // Closes editor tabs starting from the last. When a close leaves the count
                    // unchanged the loop stops, a tab remains, and the window stays open.
                    int orgCount = luaEditors.getTabCount();
                    for (int i = orgCount - 1; i > -1; --i) {
                        luaEditors.closeTabAt(i);
                        if (orgCount == luaEditors.getTabCount()) break;

                        orgCount = luaEditors.getTabCount();
                    }
                }

                if (luaEditors.getTabCount() > 0) {
                    return;
                }

                // Settings are saved while the window still exists. The servers and the device
                // finder stop before dispose, and windowClosed then exits the process.
                saveSettings();

                logServer.stop(0);
                deviceFinder.stop();
                singletonServer.stop(0);
                dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
        });

        setResizable(true);
        setVisible(true);

        // Saved settings are applied after the window is shown, and the command-line files open
        // after that.
        loadSettings();

        for (String fileName : runArgs) {
            openFile(new File(fileName));
        }

        // Briefly on top to bring the new window in front of others, then back to normal.
        setAlwaysOnTop(true);
        toFront();
        requestFocus();
        setAlwaysOnTop(false);

        try {
            hideSplash();
        } catch (Exception | UnsatisfiedLinkError ignored) {
        }
    }

    private void saveSettings() {
        // Stores the window state, position and size, plus each split pane's orientation and
        // divider. A maximized window is restored to normal first, so the stored position and size
        // are those of the normal window.
        try {
            int windowState = getExtendedState();
            {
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

        // Reads each setting with its own fallback, so one unreadable value does not block the
        // rest. The window is centered on the screen when no position was saved.
        try {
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
                // JSplitPane uses 0 for vertical and 1 for horizontal, so any saved value of 1 or
                // more is taken as horizontal.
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
        // Icon loaders that return the fallback when loading throws IOException; the four-argument
        // form scales smoothly to the given size.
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
        // Posts a closing event on the event thread, so the same windowClosing checks run as for
        // the title bar button.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(new WindowEvent(XXTColorPickerMainWnd.this, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    public XXTColorPickerMainWnd() throws HeadlessException {

        // On macOS with full-window content, the title bar is transparent and the content extends
        // under it; otherwise the title and icon are set. init is queued on the event thread, so
        // the constructor returns before the window is built.
        this.mainWnd = this;
        sharedWnd = this;
        // Full-window content is used only where the platform supports it.
        if (isMac() && SystemInfo.isMacFullWindowContentSupported) {
            getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
            getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
        } else {
            setTitle("XXTColorPicker " + _VERSION);
            try {
                Image image = ImageIO.read(getClass().getResource("/com/pelsavex/A32.png"));
                setIconImage(image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });

    }

    public static boolean isSupportMetalLookFeel() { return isSupportMetalLookFeel; }

    public static boolean isMac() { return isMac; }

    public static void main(String[] args) throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException, NoSuchFieldException {
        // Entry point. Keeps the arguments, makes sure only one instance runs, then picks the look
        // and feel from the laf.color setting and loads the icons before building the window.
        // Stored first because registerSingletonServer may forward them to a running instance and
        // exit.
        runArgs = args;

        registerSingletonServer();

        for (String arg : args) {
            System.out.println(arg);
        }

        String osname = System.getProperties().getProperty("os.name");

        isMac = osname.startsWith("Mac") || osname.startsWith("mac");

        if (isMac) {
            System.setProperty("apple.awt.application.name", "XXTColorPicker");
            System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua");
            System.setProperty("sun.java2d.metal", "true");
        }

        // Defaults published as system properties, overwritten below for the flat themes.
        System.setProperty("xxtcolorpicker.laf.type", "system");
        System.setProperty("xxtcolorpicker.laf.color", "light");

        try {
            // The theme setting defaults to dark.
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
                // Any other setting uses the system look and feel with light colors.
                lafColor = "light";
                if (isMac) {
                    System.setProperty("apple.awt.application.appearance", "NSAppearanceNameAqua");
                }
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                init_ICON(lafColor);
            }
            isSupportMetalLookFeel = false;
        } catch (Exception e) {
            // If setup throws, the Metal look and feel is used with the light-theme icons, and
            // isSupportMetalLookFeel makes init draw its own frame decorations.
            lafColor = "light";
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            init_ICON(lafColor);
            isSupportMetalLookFeel = true;
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }

        new XXTColorPickerMainWnd();
    }
}
