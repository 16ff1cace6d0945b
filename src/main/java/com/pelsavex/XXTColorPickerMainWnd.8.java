package com.pelsavex;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.jetbrains.annotations.NotNull;

public class XXTColorPickerMainWnd extends JFrame {

    /**
     * This keeps the last chosen file even when opening it fails.
     */
    private File selectedFile;  //user last selected file

    private JLabel imageStatusLeftTips = new JLabel();
    private JLabel imageStatusRightTips = new JLabel();

    private DropTargetAdapter fileDropTargetAdapter;

    private Font FONT_MONO_000_012 = JBFont.create(new Font("Monospaced", Font.PLAIN, 12));
    private Font FONT_SANSSERIF_000_013 = JBFont.create(new Font("SansSerif", Font.PLAIN, 13));

    XXTColorPickerMainWnd mainWnd;

    private static HttpServer howToUseDocServer = null;
    private static int howToUseDocServerPort = 0;

    /** 新标签页套用的默认缩放比例 */
    private double defaultImageScale = 1.0;

    /**
     * The levels are ascending. The nearest-level and step helpers depend on this order and on
     * index 0 being the smallest.
     */
    private static final double[] DEFAULT_IMAGE_ZOOM_LEVELS = {
            0.1, 0.125, 0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0, 10.0, 12.0, 16.0, 20.0
    };

    private static Icon ICON_SAVE;
    private static Icon ICON_OPEN;
    private static Icon ICON_TURN_LEFT;
    private static Icon ICON_TURN_RIGHT;
    private static Icon ICON_ZOOM_IN;
    private static Icon ICON_ZOOM_OUT;
    private static Icon ICON_ONE_TO_ONE;

    private synchronized int ensureHowToUseDocServer() throws IOException {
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
            String path = exchange.getRequestURI().getPath();
            // A bare host request ("/" or an empty path) serves the index page.
            if (path == null || "/".equals(path) || path.isEmpty()) {
                path = "/index.html";
            }
            path = path.replace("\\", "/");
            // Backslashes are turned into slashes first so that a "..\" segment is also caught by
            // this check and cannot climb out of /docs/howto on the classpath.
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
                // The length is known up front, so it is sent as Content-Length. An empty resource
                // sends 0, which HttpServer treats as chunked, and closing the body then ends it
                // with no bytes.
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(data);
                }
            }
        }

        private static void sendNotFound(HttpExchange exchange) throws IOException {
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }

        /**
         * Only .html, .css and .js get text types. Anything else, images included, is served as
         * application/octet-stream.
         */
        private static String contentTypeForPath(String path) {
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

    /**
     * Reads the whole stream into memory in 4096-byte chunks until read returns -1. The stream is
     * not closed here; the caller owns it.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * Snaps any scale to the closest entry in DEFAULT_IMAGE_ZOOM_LEVELS. The strict < means a tie
     * keeps the smaller level, so 1.25 gives 1.0 and 0.3 gives 0.25. NaN never compares smaller,
     * so it gives 0.1.
     */
    private static double normalizeDefaultImageScale(double scale) {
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

    /**
     * Index of the closest zoom level, with ties going to the lower index. For example, 7.0 is 1
     * away from both 6.0 and 8.0 and gives the index of 6.0.
     */
    private static int nearestZoomIndex(double current) {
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

    /**
     * Off-grid scales are snapped before stepping, so 1.2 snaps to 1.0 and steps to 1.5, while 1.4
     * snaps to 1.5 and steps to 2.0. At 20.0 the result stays 20.0.
     */
    private static double nextZoomLevel(double current) {
        int idx = nearestZoomIndex(current);
        int nextIdx = Math.min(DEFAULT_IMAGE_ZOOM_LEVELS.length - 1, idx + 1);
        return DEFAULT_IMAGE_ZOOM_LEVELS[nextIdx];
    }

    /**
     * At the lowest level, 0.1, this returns 0.1 again.
     */
    private static double previousZoomLevel(double current) {
        int idx = nearestZoomIndex(current);
        int prevIdx = Math.max(0, idx - 1);
        return DEFAULT_IMAGE_ZOOM_LEVELS[prevIdx];
    }

    private void applyDefaultImageScale(@NotNull _1FCPScrollImagePanel scroll) {
        double scale = defaultImageScale;
        // A non-positive default leaves the panel's own initial scale in place.
        if (scale > 0) {
            scroll.setImageScale(scale);
        }
    }

    private JComponent initImagesViewPanel() {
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
        // The adapter is read once when the panel is built. A value assigned to
        // fileDropTargetAdapter afterwards does not reach these drop targets.
        final DropTargetAdapter dta = fileDropTargetAdapter;
        new DropTarget(tabbedImageScrollPane , DnDConstants.ACTION_LINK, dta);
        tabbedImageScrollPane.setAddTabCallback(new Function1<JComponent, Unit>() {
            @Override
            public Unit invoke(JComponent jComponent) {
                _1FCPScrollImagePanel scroll = (_1FCPScrollImagePanel)jComponent;
                applyDefaultImageScale(scroll);
                // Each new tab gets its own drop target, so files dropped onto an image are
                // handled like drops onto the tab strip.
                new DropTarget(scroll , DnDConstants.ACTION_LINK, dta);
                tabbedImageScrollPane.getParent().repaint();
                refreshImageStatusRightTips();
                return null;
            }
        });
        // Switching tabs changes which image the right status text describes.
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
            jbt = new JButton("", ICON_OPEN);
            jbt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JFileChooser fc = new JFileChooser();
                    if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        selectedFile = fc.getSelectedFile();
                        if (selectedFile != null) {
                            try {
                                // A file already open under the same absolute path is not opened a
                                // second time.
                                if (!tabbedImageScrollPane.isOpenedFileName(selectedFile.getAbsolutePath())) {
                                    FileInputStream fin = new FileInputStream(selectedFile);
                                    // Shows a progress dialog over this window while the image is
                                    // read.
                                    ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(mainWnd, _1FCPUtils._LANG("Reading"), fin);
                                    tabbedImageScrollPane.addTabEx(selectedFile.getName(), pmis).setOpenedFile(selectedFile);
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
            // JBDimension.create scales the 40x30 size with the IDE's UI scale, as JBFont.create
            // does for the fonts.
            jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFont(FONT_SANSSERIF_000_013);
            // Non-focusable toolbar buttons leave keyboard focus on the image area.
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("OpenAnImageFile"));
        }
        {
            class JPNGFileSaver extends JFileChooser {

                @Override
                public void approveSelection() {
                    File f = getSelectedFile();
                    if((!f.exists()) || (JOptionPane.showConfirmDialog(this, _1FCPUtils._LANG("ReplaceTheExistingFile") +
                            f.getName() + "", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
                        super.approveSelection();
                    }
                }
            }

            jbt = new JButton("", ICON_SAVE) {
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
            jbt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JPNGFileSaver fc = new JPNGFileSaver();
                    if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File f = fc.getSelectedFile();
                        if (f != null) {
                            try {
                                // Always writes PNG data to the chosen name as typed; no .png
                                // suffix is added.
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
            jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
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
            jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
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
            jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("RotateTheImage90DegreesToTheRight"));
        }
        {
            if (ICON_ZOOM_OUT == null) {
                jbt = new JButton(" - ") {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            double scale = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                            int idx = nearestZoomIndex(scale);
                            // In the text variant, zoom out is disabled once the scale is nearest
                            // to 0.1, the first level.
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
                            // In the icon variant, zoom out is disabled at 0.1 or below.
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
                    // There is no tab-count check here; the button is disabled while no tab is
                    // open.
                    double current = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                    double sc = previousZoomLevel(current);
                    // Centered scaling keeps the view around the same image point while the zoom
                    // changes.
                    tabbedImageScrollPane.getSelectedImageScroll().setImageScaleCentered(sc);
                    tabbedImageScrollPane.getParent().repaint();
                    refreshImageStatusRightTips();
                }
            });
            jbt.setFont(FONT_MONO_000_012);
            jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("ViewZoomOut"));
        }
        {
            if (ICON_ZOOM_IN == null) {
                jbt = new JButton(" + ") {
                    @Override
                    protected void paintComponent(Graphics g) {
                        if (tabbedImageScrollPane.getTabCount() > 0) {
                            double scale = tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
                            int idx = nearestZoomIndex(scale);
                            // In the text variant, zoom in is allowed up to and including 8.0, so
                            // one step from 8.0 reaches 10.0. It is never allowed at the last
                            // level.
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
                            // In the icon variant, zoom in is enabled only below 8.0, so the
                            // levels above 8.0 are not reached with this button.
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
            jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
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
                        // Compared with a tolerance of 0.001 so that floating-point noise near 1.0
                        // still counts as 1:1.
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
            // With an icon available, the "1:1" text is dropped, matching the icon-only buttons
            // beside it.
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
            jbt.setPreferredSize(JBDimension.create(new Dimension(40, 30)));
            jbt.setMargin(new Insets(0, 0, 0, 0));
            jbt.setFocusable(false);
            topBarPL.add(jbt);
            jbt.setToolTipText(_1FCPUtils._LANG("ViewUsing1To1Scaling"));
        }
        return imagePanels;
    }

}
