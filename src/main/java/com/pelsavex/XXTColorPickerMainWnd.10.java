package com.pelsavex;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;

public class XXTColorPickerMainWnd extends JFrame {
    private JPanel mp = new JPanel(new BorderLayout());
    private JButton bottomTips;
    private RSyntaxTextArea logEditor = new RSyntaxTextArea();
    private ZoomImagePanel zoomPanel = new ZoomImagePanel();

    private boolean isGridOn = true;

    private Vector<PosColor> extraColorRegisters = new Vector<PosColor>();
    private Vector<String> extraColorRegistersString = new Vector<String>();

    private Font FONT_MONO_000_012 = JBFont.create(new Font("Monospaced", Font.PLAIN, 12));
    private Font FONT_SANSSERIF_000_013 = JBFont.create(new Font("SansSerif", Font.PLAIN, 13));

    XXTColorPickerMainWnd mainWnd;


    /* Device list */
    private JButton deviceListButton;
    private String tsToken = null;
    private int tsTokenExpireTime = 0;

    /* Device Finder */
    private _1FCPDeviceFinder deviceFinder;

    /* Label */
    private JLabel connectedDeviceLabel;
    private String connectedDeviceIP = null;
    private int connectedDevicePort = 0;

    private void openSettingForm() {
        _1FCPDevicesWnd d = new _1FCPDevicesWnd(deviceFinder, connectedDeviceIP, connectedDevicePort);
        Point loc = deviceListButton.getLocationOnScreen();
        d.setTitle(_1FCPUtils._LANG("ConnectToADevice"));
        // Places the dialog just under the Devices button.
        d.setLocation((int)loc.getX(), (int)loc.getY() + deviceListButton.getHeight());
        // Modal, so setVisible below blocks until the dialog closes and its token, expiry and
        // address can be read right after.
        d.setModal(true);
        d.setVisible(true);
        if (d.getToken() != null) {

            // The empty label marks the first successful connect, so the click listener is added
            // only once and repeated connects don't stack listeners.
            if (connectedDeviceLabel.getText().isEmpty()) {
                /* First connect */
                connectedDeviceLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                connectedDeviceLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        Desktop desktop = Desktop.getDesktop();
                        try {
                            // Reads the fields when clicked, so a later reconnect to another
                            // device opens the new address.
                            desktop.browse(URI.create("http://" + connectedDeviceIP + ":" + connectedDevicePort));
                        } catch (IOException e1) {
                        }
                    }
                });
            }

            // Updated only after the empty-label test above, because setting the label text would
            // make every connect look like a repeat.
            tsToken = d.getToken();
            tsTokenExpireTime = d.getExpireTime();
            connectedDeviceIP = d.getConnectedDeviceIP();
            connectedDevicePort = d.getConnectedDevicePort();
            connectedDeviceLabel.setText("    " + _1FCPUtils._LANG("Connected") + ": " + connectedDeviceIP + ":" + connectedDevicePort);
        } else {
            // A cancelled dialog keeps a still-valid earlier token and clears only one that is
            // missing or expired.
            if (tsTokenExpireTime < _1FCPUtils.currentTimeSeconds() || tsToken == null) {
                deviceListButton.setText(_1FCPUtils._LANG("Devices"));
                tsToken = null;
            }

        }
        d.dispose();
    }

    /**
     * Returns true while the token is present and not expired. Otherwise it opens the device
     * dialog and returns whether that produced a token.
     */
    private boolean TSCheckAuth() {
        // The expiry is compared in seconds against _1FCPUtils.currentTimeSeconds().
        if (tsTokenExpireTime < _1FCPUtils.currentTimeSeconds() || tsToken == null) {
            deviceListButton.setText(_1FCPUtils._LANG("Devices"));
            tsToken = null;
            openSettingForm();
            return tsToken != null;
        }
        return true;
    }

    public static String lafColor = "system";

    private Component createBottomPane() {
        JToolBar bottomBar = new JToolBar();

        /* bottom */
        JPanel bottomBar2 = new JPanel(new BorderLayout());

        try {
            // Any value other than "dark" gets the light theme. If loading fails, the editor keeps
            // its current colours.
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
        Font font = FONT_MONO_000_012;
        SyntaxScheme ss = logEditor.getSyntaxScheme();
        // The font is changed on a copy, and setSyntaxScheme below installs it so the editor picks
        // up the new fonts.
        ss = (SyntaxScheme) ss.clone();
        for (int i = 0; i < ss.getStyleCount(); i++) {
            // Some token types have no style, so those slots are skipped.
            if (ss.getStyle(i) != null) {
                ss.getStyle(i).font = font;
            }
        }

        logEditor.setSyntaxScheme(ss);
        logEditor.setFont(font);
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

        bottomTips = jbt;
        jbt.setFont(FONT_SANSSERIF_000_013);
        jbt.setFocusable(false);
        jbt.setToolTipText(_1FCPUtils._LANG("ClearAllLogs"));
        // Width 0 lets BorderLayout stretch the button across the pane. Only the height of 25
        // matters, scaled for HiDPI.
        jbt.setPreferredSize(JBDimension.create(new Dimension(0, 25)));

        bottomBar2.add(jbt, BorderLayout.SOUTH);

        /* packing */
        JPanel bottomPane = new JPanel(new BorderLayout());
        bottomPane.add(bottomBar, BorderLayout.SOUTH);
        bottomPane.add(bottomBar2);
        return bottomPane;
    }

    /**
     * 11 * 2 + 1 gives 23 cells per side, 11 on each side of a centre cell. For example, a cell
     * size of 10 gives 230 pixels.
     */
    private final static int ZOOM_SIDE_LEN = ZOOM_CELL_SIZE * 11 * 2 + ZOOM_CELL_SIZE;
    private JPanel createZoomBoxPanel() {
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
        // Starts the toggle in step with isGridOn, which is true by default.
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
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (column == 2) {
                // The row index goes straight into extraColorRegisters, so table rows must stay in
                // list order and unsorted.
                setBackground(extraColorRegisters.get(row).getColor());
                setBorder(BorderFactory.createTitledBorder(""));
            }
            return comp;
        }
    }

    private void refreshExtraPosColorsTable(JTable table) {
        // Only column 0, the Delete button, is editable so ButtonColumn can receive its clicks.
        // The column count is fixed at 4 whatever addColumn does.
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

        // extraColorRegisters and extraColorRegistersString are parallel lists and must have the
        // same length and order.
        for (int i = 0; i < extraColorRegisters.size(); i++) {
            Vector<String> row = new Vector<String>();
            row.add(_1FCPUtils._LANG("Delete"));
            row.add(extraColorRegistersString.get(i));
            row.add("");
            // Numbering starts at 11, so the first register shows 11 and the second shows 12.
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
                // The action command carries the model row number of the clicked button.
                int modelRow = Integer.valueOf(e.getActionCommand());
                table.getModel().getValueAt(modelRow, 0);
                SwingUtilities.windowForComponent(table);
                DefaultTableModel model = (DefaultTableModel) table.getModel();
                model.removeRow(modelRow);
                // Removes from both parallel lists at the same index to keep them aligned.
                extraColorRegisters.remove(modelRow);
                extraColorRegistersString.remove(modelRow);
                // Rebuilds the model so the 11 + i numbers close the gap left by the deleted row.
                refreshExtraPosColorsTable(table);
            }
        };
        new ButtonColumn(table, delete, 0);

        table.setFont(FONT_MONO_000_012);
        table.getColumnModel().getColumn(2).setCellRenderer(new ColorRegistersColorCellRenderer());
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        table.getColumnModel().getColumn(3).setCellRenderer(centerRenderer);
        // mainWnd must already be set before the first refresh.
        mainWnd.repaint();
    }
}
