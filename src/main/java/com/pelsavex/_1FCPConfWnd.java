/*
 * Builds a settings dialog for screenshot saving, default image zoom, screenshot orientation,
 * theme and certificate directory, and stores the choices through the _1FCPUtils config calls. The
 * constructor lays the controls out on one GridBagLayout of two columns and rows 0 to 12, then
 * calls loadSettings to fill them from stored config. Confirm runs onOK, which checks the save
 * path, writes each setting, hides the dialog and sets isOK. Cancel hides it and clears isOK, so
 * callers read isOK or isCancel after the dialog is hidden. Each group of three toggles is kept to
 * one selection by its own listeners, not by a ButtonGroup.
 */
package com.pelsavex;

import com.intellij.util.ui.JBDimension;

import gridbag.GBC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class _1FCPConfWnd extends JDialog {
    /**
     * The save toggle swaps its own text between these two labels when it is on or off, both in
     * its listener and in setIsNeedSave.
     */
    private static final String STR_SAVE_TO = _1FCPUtils._LANG("ScreenshotTo");
    private static final String STR_NEVER_SAVE = _1FCPUtils._LANG("ScreenshotNoSave");
    // data define
    final GridBagLayout mainLayout = new GridBagLayout();
    final JPanel mainPanel = new JPanel(mainLayout);
    // ctrls define
    final JTextField textFieldDir = new JTextField("./");
    final JButton buttonBrowseDir = new JButton("...");
    final JToggleButton saveToggle = new JToggleButton(STR_SAVE_TO);
    final JToggleButton bottomToggle = new JToggleButton(_1FCPUtils._LANG("HomeOnBottom"));
    final JToggleButton rightToggle = new JToggleButton(_1FCPUtils._LANG("HomeOnRight"));
    final JToggleButton leftToggle = new JToggleButton(_1FCPUtils._LANG("HomeOnLeft"));
    final JToggleButton systemThemeToggle = new JToggleButton(_1FCPUtils._LANG("System"));
    final JToggleButton lightThemeToggle = new JToggleButton(_1FCPUtils._LANG("Light"));
    final JToggleButton darkThemeToggle = new JToggleButton(_1FCPUtils._LANG("Dark"));
    final JTextField textFieldCertDir = new JTextField("./cert/");
    final JButton buttonBrowseCertDir = new JButton("...");
    /**
     * Combo item i is built from entry i, and getDefaultImageScale reads the level back by the
     * selected index, so this order must match the combo's items.
     */
    private static final double[] IMAGE_SCALE_LEVELS = new double[]{0.125, 0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 4.0, 8.0};
    final JComboBox<String> defaultScaleCombo = new JComboBox<>();

    private static final java.awt.Insets NULL_INSETS = new java.awt.Insets(0, 0, 0, 0);
    /**
     * Sizes pass through JBDimension.create before use; full-row controls use LRCTRL_WIDTH, 300 +
     * 70 = 370, so a split row (text field plus browse button) matches a full one.
     */
    private static final int CTRL_HEIGHT = 22;
    private static final int LCTRL_WIDTH = 300;
    private static final int RCTRL_WIDTH = 70;
    private static final int LRCTRL_WIDTH = LCTRL_WIDTH + RCTRL_WIDTH;
    // result
    private boolean isOK = false;

    public boolean isOK() {
        return isOK;
    }

    public boolean isCancel() {
        return !isOK;
    }

    public boolean isNeedSave() {
        return saveToggle.isSelected();
    }

    /**
     * Codes are 0 for bottom, 1 for right and 2 for left; 2 is also the fallback when neither
     * bottom nor right is selected.
     */
    public int getOrien() {
        if (bottomToggle.isSelected())
            return 0;
        if (rightToggle.isSelected())
            return 1;
        // left
        return 2;
    }

    /**
     * Falls back to "system" when neither light nor dark is selected.
     */
    public String getLafColor() {
        if (lightThemeToggle.isSelected())
            return "light";
        if (darkThemeToggle.isSelected())
            return "dark";
        return "system";
    }

    /**
     * The check resolves the text against the working directory, but the raw text is returned
     * unchanged; an empty string marks a path that is not an existing directory, and onOK rejects
     * it whether or not the save toggle is on.
     */
    public String getSavePath() {
        if (new File(textFieldDir.getText()).getAbsoluteFile().isDirectory())
            return textFieldDir.getText();
        return "";
    }

    /**
     * Unlike getSavePath, an invalid certificate directory is not reported: it is replaced by "./"
     * and saved that way.
     */
    public String getCertPath() {
        if (new File(textFieldCertDir.getText()).getAbsoluteFile().isDirectory())
            return textFieldCertDir.getText();
        else
            return "./";
    }

    public _1FCPConfWnd() {
        try {
            Image image = ImageIO.read(getClass().getResource("/com/pelsavex/A32.png"));
            setIconImage(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When this returns true, the native frame is dropped and the look and feel draws plain
        // dialog decorations instead.
        if (XXTColorPickerMainWnd.isSupportMetalLookFeel()) {
            getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
            setUndecorated(true);
        }
        setTitle(_1FCPUtils._LANG("Settings"));
        JPanel panel = new JPanel();
        // This zero-height spacer spans both columns at LRCTRL_WIDTH (300 + 70), which pins the
        // total width of the two columns.
        panel.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, 0)));
        mainPanel.add(panel);
        mainLayout.setConstraints(panel, new GBC(0, 0, 2, 1));
        textFieldDir.setPreferredSize(JBDimension.create(new Dimension(LCTRL_WIDTH, CTRL_HEIGHT)));
        buttonBrowseDir.setPreferredSize(JBDimension.create(new Dimension(RCTRL_WIDTH, CTRL_HEIGHT)));
        buttonBrowseDir.setMargin(NULL_INSETS);
        buttonBrowseDir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The chooser opens at the directory currently typed in the field.
                JFileChooser jfc = new JFileChooser(textFieldDir.getText());
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);    //设定只能选择到文件夹
                if (jfc.showOpenDialog(buttonBrowseDir.getParent()) == JFileChooser.APPROVE_OPTION) {
                    textFieldDir.setText(jfc.getSelectedFile().toString());
                }
            }
        });
        mainPanel.add(textFieldDir);
        mainPanel.add(buttonBrowseDir);
        // The listener reacts to the toggle's new state: off changes the text to the never-save
        // label and disables the path field and browse button, on restores them. setIsNeedSave
        // repeats these steps for loaded values, so both must change together.
        saveToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                JToggleButton toggle = (JToggleButton) actionEvent.getSource();
                if (toggle.isSelected()) {
                    toggle.setText(STR_SAVE_TO);
                    textFieldDir.setEnabled(true);
                    buttonBrowseDir.setEnabled(true);
                } else {
                    toggle.setText(STR_NEVER_SAVE);
                    textFieldDir.setEnabled(false);
                    buttonBrowseDir.setEnabled(false);
                }
            }
        });
        saveToggle.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, CTRL_HEIGHT)));
        mainPanel.add(saveToggle);
        mainLayout.setConstraints(saveToggle, new GBC(0, 1, 2, 1));
        // Row 2 puts the path field in column 0 and its browse button in column 1.
        mainLayout.setConstraints(textFieldDir, new GBC(0, 2));
        mainLayout.setConstraints(buttonBrowseDir, new GBC(1, 2));
        // Rows taken so far: 0 spacer, 1 save toggle, 2 save path; the helpers below take rows 3-4
        // zoom, 5-6 orientation, 7-8 theme, 9-10 certificate path and 11-12 spacer and buttons,
        // each by fixed GBC row numbers.
        initDefaultScaleSelector();
        initOrienSwitcher();
        themeSwitcher();
        certChooser();
        createOKCancel();
        JScrollPane scroll = new JScrollPane(mainPanel);
        setContentPane(scroll);
        pack();
        setResizable(false);
        // Runs last so stored values replace the initial control defaults such as "./" and the
        // 100% zoom.
        loadSettings();
    }

    private void initOrienSwitcher() {
        JLabel lbl = new JLabel(_1FCPUtils._LANG("ScreenshotOrientation"), SwingConstants.CENTER);
        lbl.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, CTRL_HEIGHT)));
        mainPanel.add(lbl);
        mainLayout.setConstraints(lbl, new GBC(0, 5, 2, 1));
        // The width of 0 is not used for layout: the GridLayout panel below splits its 370-wide
        // row equally among the three toggles.
        bottomToggle.setPreferredSize(JBDimension.create(new Dimension(0, CTRL_HEIGHT)));
        rightToggle.setPreferredSize(JBDimension.create(new Dimension(0, CTRL_HEIGHT)));
        leftToggle.setPreferredSize(JBDimension.create(new Dimension(0, CTRL_HEIGHT)));
        // Clicking the already selected toggle unselects it; the second check selects it again, so
        // one orientation always stays on. Example: bottom is on, the user clicks bottom, it turns
        // off, right and left are off, so bottom is turned back on.
        bottomToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                JToggleButton toggle = (JToggleButton) actionEvent.getSource();
                if (toggle.isSelected()) {
                    rightToggle.setSelected(false);
                    leftToggle.setSelected(false);
                }
                if (!rightToggle.isSelected() && !leftToggle.isSelected()) {
                    toggle.setSelected(true);
                }
            }
        });
        rightToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                JToggleButton toggle = (JToggleButton) actionEvent.getSource();
                if (toggle.isSelected()) {
                    bottomToggle.setSelected(false);
                    leftToggle.setSelected(false);
                }
                if (!bottomToggle.isSelected() && !leftToggle.isSelected()) {
                    toggle.setSelected(true);
                }
            }
        });
        leftToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                JToggleButton toggle = (JToggleButton) actionEvent.getSource();
                if (toggle.isSelected()) {
                    rightToggle.setSelected(false);
                    bottomToggle.setSelected(false);
                }
                if (!rightToggle.isSelected() && !bottomToggle.isSelected()) {
                    toggle.setSelected(true);
                }
            }
        });
        JPanel switcher = new JPanel(new GridLayout());
        switcher.add(bottomToggle);
        switcher.add(rightToggle);
        switcher.add(leftToggle);
        switcher.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, CTRL_HEIGHT)));
        mainPanel.add(switcher);
        mainLayout.setConstraints(switcher, new GBC(0, 6, 2, 1));
    }

    private void themeSwitcher() {
        JLabel lblThemeSel = new JLabel(_1FCPUtils._LANG("SelectTheme"), SwingConstants.CENTER);
        lblThemeSel.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, CTRL_HEIGHT)));
        mainPanel.add(lblThemeSel);
        mainLayout.setConstraints(lblThemeSel, new GBC(0, 7, 2, 1));
        systemThemeToggle.setPreferredSize(JBDimension.create(new Dimension(0, CTRL_HEIGHT)));
        lightThemeToggle.setPreferredSize(JBDimension.create(new Dimension(0, CTRL_HEIGHT)));
        darkThemeToggle.setPreferredSize(JBDimension.create(new Dimension(0, CTRL_HEIGHT)));
        // Each theme listener sets all three states outright, with the clicked one on, so a second
        // click on the active theme leaves it selected.
        systemThemeToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                lightThemeToggle.setSelected(false);
                darkThemeToggle.setSelected(false);
                systemThemeToggle.setSelected(true);
            }
        });
        lightThemeToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                lightThemeToggle.setSelected(true);
                darkThemeToggle.setSelected(false);
                systemThemeToggle.setSelected(false);
            }
        });
        darkThemeToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                lightThemeToggle.setSelected(false);
                darkThemeToggle.setSelected(true);
                systemThemeToggle.setSelected(false);
            }
        });
        JPanel themeSwitcher = new JPanel(new GridLayout());
        themeSwitcher.add(systemThemeToggle);
        themeSwitcher.add(lightThemeToggle);
        themeSwitcher.add(darkThemeToggle);
        themeSwitcher.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, CTRL_HEIGHT)));
        mainPanel.add(themeSwitcher);
        mainLayout.setConstraints(themeSwitcher, new GBC(0, 8, 2, 1));
    }

    private void certChooser() {
        JLabel lblCertPath = new JLabel(_1FCPUtils._LANG("SetTheDevelopmentCertificatePath"), SwingConstants.CENTER);
        lblCertPath.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, CTRL_HEIGHT)));
        mainPanel.add(lblCertPath);
        mainLayout.setConstraints(lblCertPath, new GBC(0, 9, 2, 1));
        textFieldCertDir.setPreferredSize(JBDimension.create(new Dimension(LCTRL_WIDTH, CTRL_HEIGHT)));
        buttonBrowseCertDir.setPreferredSize(JBDimension.create(new Dimension(RCTRL_WIDTH, CTRL_HEIGHT)));
        buttonBrowseCertDir.setMargin(NULL_INSETS);
        buttonBrowseCertDir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                JFileChooser jfc = new JFileChooser(textFieldCertDir.getText());
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);    //设定只能选择到文件夹
                if (jfc.showOpenDialog(buttonBrowseCertDir.getParent()) == JFileChooser.APPROVE_OPTION) {
                    textFieldCertDir.setText(jfc.getSelectedFile().toString());
                }
            }
        });
        mainPanel.add(textFieldCertDir);
        mainPanel.add(buttonBrowseCertDir);
        mainLayout.setConstraints(textFieldCertDir, new GBC(0, 10));
        mainLayout.setConstraints(buttonBrowseCertDir, new GBC(1, 10));
    }

    private void initDefaultScaleSelector() {
        JLabel lblDefaultScale = new JLabel(_1FCPUtils._LANG("DefaultImageZoom"), SwingConstants.CENTER);
        lblDefaultScale.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, CTRL_HEIGHT)));
        mainPanel.add(lblDefaultScale);
        mainLayout.setConstraints(lblDefaultScale, new GBC(0, 3, 2, 1));
        defaultScaleCombo.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, CTRL_HEIGHT)));
        defaultScaleCombo.removeAllItems();
        for (double scale : IMAGE_SCALE_LEVELS) {
            // Labels are percentages, e.g. 0.125 gives 12.5 and "12.5%", 0.25 gives "25%".
            defaultScaleCombo.addItem(formatScaleLabel(scale));
        }
        // Preselects 100% (index 4) until loadSettings applies a stored value.
        setDefaultImageScale(1.0d);
        mainPanel.add(defaultScaleCombo);
        mainLayout.setConstraints(defaultScaleCombo, new GBC(0, 4, 2, 1));
    }

    private void dialogErr(String mes) {
        JOptionPane.showMessageDialog(this, mes, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The save path is checked before anything is written. If a write throws, later settings are
     * skipped, earlier ones stay stored, the dialog stays open and isOK keeps its value.
     */
    private void onOK() {
        String path = getSavePath();
        if (path.equals("")) {
            dialogErr("Path is invalid.");
        } else {
            try {
                _1FCPUtils.configSetString("Screenshots", "savePath", path);
                _1FCPUtils.configSetBoolean("Screenshots", "needSave", isNeedSave());
                _1FCPUtils.configSetInteger("Screenshots", "orien", getOrien());
                _1FCPUtils.configSetString("Cert", "path", getCertPath());
                _1FCPUtils.configSetString("laf", "color", getLafColor());
                _1FCPUtils.configSetDouble("Images", "defaultZoom", getDefaultImageScale());
                setVisible(false);
                isOK = true;
            } catch (IOException e) {
                e.printStackTrace();
                dialogErr("Can not save the config.\n" + e.getLocalizedMessage());
            }
        }
    }

    private void onCancel() {
        setVisible(false);
        isOK = false;
    }

    private void createOKCancel() {
        JPanel panel;
        // general use panel
        panel = new JPanel();
        // An empty 11-high row spanning both columns that separates the buttons from the controls
        // above.
        panel.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, 11)));
        mainPanel.add(panel);
        mainLayout.setConstraints(panel, new GBC(0, 11, 2, 1));

        panel = new JPanel(new GridLayout());
        JButton okBtn = new JButton(new AbstractAction(_1FCPUtils._LANG("Confirm")) {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });
        okBtn.setMargin(NULL_INSETS);
        panel.add(okBtn);
        // Makes Enter in the dialog trigger Confirm.
        getRootPane().setDefaultButton(okBtn);
        JButton cancelBtn = new JButton(new AbstractAction(_1FCPUtils._LANG("Cancel")) {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
        panel.add(cancelBtn);
        cancelBtn.setMargin(NULL_INSETS);
        panel.setPreferredSize(JBDimension.create(new Dimension(LRCTRL_WIDTH, 25)));
        mainPanel.add(panel);
        mainLayout.setConstraints(panel, new GBC(0, 12, 2, 1));
    }

    /**
     * Applies a loaded value with the same text and enabling rules as the save toggle's listener,
     * since setSelected fires no action event.
     */
    private void setIsNeedSave(boolean needSave) {
        if (needSave) {
            saveToggle.setSelected(true);
            saveToggle.setText(STR_SAVE_TO);
            textFieldDir.setEnabled(true);
            buttonBrowseDir.setEnabled(true);
        } else {
            saveToggle.setSelected(false);
            saveToggle.setText(STR_NEVER_SAVE);
            textFieldDir.setEnabled(false);
            buttonBrowseDir.setEnabled(false);
        }
    }

    /**
     * Out-of-range codes are clamped, e.g. 5 becomes 2 (left) and -1 becomes 0 (bottom); all three
     * are cleared first so exactly one ends up selected.
     */
    private void setOrien(int orien) {
        if (orien > 2)
            orien = 2;
        else if (orien < 0)
            orien = 0;
        bottomToggle.setSelected(false);
        leftToggle.setSelected(false);
        rightToggle.setSelected(false);
        switch (orien) {
            case 0 -> bottomToggle.setSelected(true);
            case 2 -> leftToggle.setSelected(true);
            case 1 -> rightToggle.setSelected(true);
            default -> {
            }
        }
    }

    /**
     * Any value other than "system" or "light", including "dark", selects the dark toggle.
     */
    private void setLafColor(String lafColor) {
        lightThemeToggle.setSelected(false);
        darkThemeToggle.setSelected(false);
        systemThemeToggle.setSelected(false);
        if (lafColor.equals("system")) {
            systemThemeToggle.setSelected(true);
        } else if (lafColor.equals("light")) {
            lightThemeToggle.setSelected(true);
        } else {
            darkThemeToggle.setSelected(true);
        }
    }

    /**
     * No check here; the path is only validated when read back through getSavePath.
     */
    private void setSavePath(String path) {
        textFieldDir.setText(path);
    }

    private void setCertPath(String path) {
        textFieldCertDir.setText(path);
    }

    private void setDefaultImageScale(double scale) {
        // Snaps a stored value to the nearest listed level, so a value outside the list still
        // selects an item.
        defaultScaleCombo.setSelectedIndex(getScaleIndex(scale));
    }

    /**
     * Maps the combo selection back to its numeric level, e.g. index 5 gives 1.5.
     */
    public double getDefaultImageScale() {
        return IMAGE_SCALE_LEVELS[defaultScaleCombo.getSelectedIndex()];
    }

    /**
     * Keeps the first level with the smallest absolute difference; the strict < means ties go to
     * the lower level. Example: 3.0 is 1.0 from both 2.0 and 4.0, so 2.0 (index 6) wins; NaN makes
     * every comparison false and yields index 0.
     */
    private static int getScaleIndex (double scale) {
        int index = 0;
        double diff = Double.MAX_VALUE;
        for (int i = 0; i < IMAGE_SCALE_LEVELS.length; i++) {
            double curDiff = Math.abs(IMAGE_SCALE_LEVELS[i] - scale);
            if (curDiff < diff) {
                diff = curDiff;
                index = i;
            }
        }
        return index;
    }

    /**
     * The rint test with a 1e-4 tolerance drops the decimal for whole percentages (0.5 gives
     * "50%") and keeps one place otherwise (0.125 gives "12.5%"); Locale.US fixes the decimal
     * point.
     */
    private static String formatScaleLabel(double scale) {
        double percent = scale * 100.0d;
        if (Math.abs(percent - Math.rint(percent)) < 1.0e-4d) {
            return String.format(Locale.US, "%.0f%%", percent);
        }
        return String.format(Locale.US, "%.1f%%", percent);
    }

    /**
     * Each setting is read in its own try, so a failed read falls back to that setting's default
     * without touching the others. The defaults are bottom, no saving, "./", "./cert/", dark theme
     * and 1.0 zoom.
     */
    private void loadSettings() {
        try {
            int orien = _1FCPUtils.configOptInteger("Screenshots", "orien", 0);
            setOrien(orien);
        } catch (IOException e) {
            setOrien(0);
        }
        try {
            boolean needSave = _1FCPUtils.configOptBoolean("Screenshots", "needSave", false);
            setIsNeedSave(needSave);
        } catch (IOException e) {
            setIsNeedSave(false);
        }
        try {
            String savePath = _1FCPUtils.configOptString("Screenshots", "savePath", "./");
            setSavePath(savePath);
        } catch (IOException e) {
            setSavePath("./");
        }
        try {
            String path = _1FCPUtils.configOptString("Cert", "path", "./cert/");
            setCertPath(path);
        } catch (IOException e) {
            setCertPath("./cert/");
        }
        try {
            String lafColor = _1FCPUtils.configOptString("laf", "color", "dark");
            setLafColor(lafColor);
        } catch (IOException e) {
            setLafColor("dark");
        }
        try {
            double defaultScale = _1FCPUtils.configOptDouble("Images", "defaultZoom", 1.0d);
            setDefaultImageScale(defaultScale);
        } catch (IOException e) {
            setDefaultImageScale(1.0d);
        }
    }
}
