package com.pelsavex;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class XXTColorPickerMainWnd extends JFrame {
    private JPanel mp = new JPanel(new BorderLayout());
    private JTextArea zoomInfoTextArea = new JTextArea();
    private JButton makeScriptsButton;
    private JButton confCFButton;
    /**
     * Index 0 to 9 belongs to the ten entry rows; index 10 is the Clear All button, which has no
     * text field.
     */
    private JButton[] clearButtons = new JButton[11];
    /**
     * Index 0 to 9 marks one entry; index 10 is the global Mark Toggle that the per-entry marks
     * depend on.
     */
    private JToggleButton[] markButtons = new JToggleButton[11];
    private JTextField[] textFields = new JTextField[10];
    private JLabel[] colorLabels = new JLabel[10];
    private JTable resultsTable;
    private JTable extraPosColorsTable;
    private JComboBox customFormatChooser = new JComboBox();
    private Font FONT_MONO_000_012 = JBFont.create(new Font("Monospaced",Font.PLAIN, 12));
    private Font FONT_SANSSERIF_000_013 = JBFont.create(new Font("SansSerif",Font.PLAIN, 13));

    /**
     * Repainted by every clear and mark action, so it must be assigned before any of those buttons
     * can be clicked.
     */
    XXTColorPickerMainWnd mainWnd;
    private static final String[] MARK_SWITCHER_TEXT = {"\u2460", "\u2461", "\u2462", "\u2463", "\u2464", "\u2465",
            "\u2466", "\u2467", "\u2468", "\u3007"};
    private static boolean isMac;

    public static String lafColor = "system";

    /**
     * Builds the right-hand grid. Row 0 is the zoom info, row 1 the custom format chooser, rows 2
     * to 11 the ten entries, row 12 the extra table and row 13 the bottom bar. Columns are: 0
     * clear button, 1 to 2 text field, 3 colour swatch, 4 mark toggle.
     */
    private JComponent createRightTopPanel() {
        GridBagLayout gbl = new GridBagLayout();
        JPanel p = new JPanel(gbl);

        JPanel rightTopPane = new JPanel();
        rightTopPane.add(p);

        // One action is shared by all eleven clear buttons, and the index is recovered by matching
        // the event source. Index 10 matches too, because the lookup runs at click time, after
        // clearButtons[10] exists.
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

        // The fields are read-only but still focusable, so they receive key presses and forward
        // them with the row index.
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

        // Swing sends a mouseClicked with count 1 before the one with count 2, so a double click
        // also runs colorLabelClickCallback first.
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
        // Matching the panel background makes the read-only area look like a label.
        zoomInfoTextArea.setBackground(mp.getBackground());
        JScrollPane jsp = new JScrollPane(zoomInfoTextArea);
        // JBDimension, JBInsets and JBFont scale the given pixel sizes for HiDPI screens.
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

        // Entry i sits on grid row i + 2 and is labelled i + 1. Entry 9 is relabelled afterwards
        // to match the 0 key.
        for (int i = 0; i < 10; i++) {
            // Col 0: Clear Button
            clearButtons[i] = new JButton(clearButtonAction);
            clearButtons[i].setFont(FONT_SANSSERIF_000_013);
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
            // Read-only; the contents are changed only by the callbacks.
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
        // The tenth entry is driven by the 0 key, matching MARK_SWITCHER_TEXT[9], so its label and
        // Shift shortcut read 0 rather than 10.
        clearButtons[9].setText(_1FCPUtils._LANG("Clear") + " 0");
        clearButtons[9].setToolTipText("(Shift + 0)" + _1FCPUtils._LANG("ClearTheContentsOfTheFieldOnTheRight"));
        markButtons[9].setToolTipText(_1FCPUtils._LANG("ItIsUsedToDisplayTheCurrentPoscolorPositionOnTheImageTheBottomMarkToggleMustBeOpenedToTakeEffect"));

        JTable jt = new JTable();
        extraPosColorsTable = jt;
        // A zero-height header hides the column header row.
        jt.getTableHeader().setPreferredSize(JBDimension.create(new Dimension(0, 0)));
        // Any lafColor other than "dark" gets the light selection colour. The value is read once
        // here, so changing it later does not affect this table.
        if (lafColor.equals("dark")) jt.setSelectionBackground(new Color(0x214283));
        else jt.setSelectionBackground(new Color(0xB8CFE5));
        jt.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        refreshExtraPosColorsTable(jt);
        JScrollPane scrollPane = new JScrollPane(jt);
        p.add(scrollPane);
        scrollPane.setViewportView(jt);
        scrollPane.setPreferredSize(JBDimension.create(new Dimension(270, 100)));
        // Setting the minimum equal to the preferred size stops GridBagLayout from collapsing the
        // table when space is short.
        scrollPane.setMinimumSize(JBDimension.create(new Dimension(270, 100)));
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Spans all columns on row 12, below the ten entry rows.
        gbl.setConstraints(scrollPane, new GridBagConstraints(0, 12, 6, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));

        jt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (e.getClickCount() == 2) {
                        JTable t = (JTable) e.getSource();
                        // rowAtPoint returns -1 for a click below the last row, and that value is
                        // passed on as is.
                        int row = t.rowAtPoint( e.getPoint() );
                        int col = t.columnAtPoint( e.getPoint() );
                        // Column 1 holds the position and colour text and column 2 holds the
                        // swatch; other columns ignore double clicks.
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
        jt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                JTable t = (JTable) e.getSource();
                int row = t.getSelectedRow();
                // Keys are forwarded only while a row is selected.
                if (row >= 0) {
                    extraPosColorFieldKeyPressed(e, row);
                }
            }
        });

        // The bottom bar sits on grid row 13, directly under the extra table on row 12.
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

    /**
     * A single instance renders every cell, so every property set here has to be set again for
     * each cell. Cell values must be non-null Strings; anything else fails in the cast or the
     * split.
     */
    class ResultsTableCellTextAreaRenderer extends JTextArea implements TableCellRenderer {
        private final Color ODD_ROW_COLOR_LIGHT = new Color(0xFFF2E3);
        private final Color EVEN_ROW_COLOR_LIGHT = new Color(0xE3F2FF);
        private final Color ODD_ROW_COLOR_DARK = new Color(0x303334);
        private final Color EVEN_ROW_COLOR_DARK = new Color(0x2B2B2B);
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String txt = (String) value;
            setText(txt);
            // A limit of 2 is enough to tell whether the text has a line break. Multi-line cells
            // get 40 px rows and single-line cells 25 px, scaled for HiDPI.
            String[] sa = txt.split("\n", 2);
            if (sa.length > 1) {
                // setRowHeight revalidates and repaints the table. Calling it on every render
                // would therefore schedule another paint each time; the check skips it when the
                // height already matches.
                if (table.getRowHeight(row) != JBUI.scale(40)) {
                    table.setRowHeight(row, JBUI.scale(40));
                }
            } else {
                if (table.getRowHeight(row) != JBUI.scale(25)) {
                    table.setRowHeight(row, JBUI.scale(25));
                }
            }
            // Selection wins over striping. Row 0 counts as even, so the first row gets the even
            // colour.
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
        JTable jt = new JTable();
        resultsTable = jt;
        if (lafColor.equals("dark")) jt.setSelectionBackground(new Color(0x214283));
        else jt.setSelectionBackground(new Color(0xB8CFE5));
        jt.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jt.setDefaultRenderer(Object.class, new ResultsTableCellTextAreaRenderer());

        jt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // On macOS, Ctrl plus a left click is treated as a right click.
                if (SwingUtilities.isRightMouseButton(e) || (isMac && SwingUtilities.isLeftMouseButton(e) && e.isControlDown())) {
                    JTable t = (JTable) e.getSource();
                    int row = t.rowAtPoint( e.getPoint() );
                    int col = t.columnAtPoint( e.getPoint() );
                    // The clicked row is selected before the callback, so the callback sees it as
                    // the current selection.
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
        // 44 px gives a minimal visible height; the table itself is filled later through
        // resultsTable.
        scroll.setPreferredSize(JBDimension.create(new Dimension(270, 44)));
        scroll.setMinimumSize(JBDimension.create(new Dimension(270, 44)));
        return scroll;
    }

}
