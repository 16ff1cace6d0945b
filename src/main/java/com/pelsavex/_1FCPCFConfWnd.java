package com.pelsavex;

import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;

import gridbag.GBC;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog for editing a list of named configuration values.
 */
public class _1FCPCFConfWnd extends JDialog
{
    /**
     * Root content pane with a BorderLayout: the scrolling pane of config rows fills the centre
     * and the confirm/cancel bar sits in the south.
     */
    private JPanel mp; //m(ain)p(pane)
    private JTable confTable;
    private JPanel confPane;
    /**
     * Set only by onOK and onCancel. It stays false if the dialog is closed any other way, so
     * showCFConfDialog then treats the dialog as cancelled.
     */
    private boolean isOK = false;
    private GridBagLayout confPaneLayout;
    /**
     * Holds one entry per added control, in insertion order. Its size is also the grid row for the
     * next line, and getResults reads the controls back in this order.
     */
    private ArrayList<Object> objList = new ArrayList<>();
    private final Font FONT_SANSSERIF_000_013 = JBFont.create(new Font("SansSerif",Font.PLAIN,13));

    public _1FCPCFConfWnd()
    {
        try {
            Image image = ImageIO.read(getClass().getResource("/com/pelsavex/A32.png"));
            setIconImage(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When this check holds, the native window frame is dropped and the root pane's
        // plain-dialog decoration is used instead, so the look and feel paints the title bar.
        if (XXTColorPickerMainWnd.isSupportMetalLookFeel()) {
            this.getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
            this.setUndecorated(true);
        }
        // Modality makes setVisible(true) block until onOK or onCancel hides the dialog, which
        // showCFConfDialog relies on before it reads results.
        this.setModal(true);

        mp = new JPanel(new BorderLayout());
        this.setContentPane(mp);
        confTable = new JTable();
        confPaneLayout = new GridBagLayout();
        confPane = new JPanel(confPaneLayout);
        JScrollPane jsp = new JScrollPane(confPane); // scrollable area holding the config rows
        mp.add(jsp);
        createOKCancelButtons();
    }

    private void addComp(Component component, GBC gbc) {
        // A zero minimum size is what GridBagLayout falls back to when the pane is smaller than
        // the preferred sizes.
        component.setMinimumSize(new Dimension());
        confPane.add(component);
        confPaneLayout.setConstraints(component, gbc);
    }

    /**
     * Must run before addCtrl for the same line. The row index is objList.size(), which only
     * addCtrl increases, so the label and its control share a row. The first row also gets a
     * 3-pixel top inset.
     */
    private void addLabel(String name) {
        JLabel jlb = new JLabel(name);
        jlb.setFont(FONT_SANSSERIF_000_013);
        jlb.setPreferredSize(JBDimension.create(new Dimension(200, 22)));
        if (objList.size() == 0)
            addComp(jlb, new GBC(0, objList.size()).setInsets(3, 0, 3, 0));
        else {
            addComp(jlb, new GBC(0, objList.size()).setInsets(0, 0, 3, 0));
        }
    }
    /**
     * Places the control in column 1 of the current row, then records it in objList, which moves
     * the next line down one row.
     */
    private void addCtrl(Component component) {
        component.setFont(FONT_SANSSERIF_000_013);
        component.setPreferredSize(JBDimension.create(new Dimension(250, 22)));
        if (objList.size() == 0)
            addComp(component, new GBC(1, objList.size()).setInsets(3, 0, 3, 0));
        else
            addComp(component, new GBC(1, objList.size()).setInsets(0, 0, 3, 0));
        objList.add(component);
    }
    public void newLine(String name, boolean b) {
        addLabel(name);
        addCtrl(new JCheckBox("", b));
    }
    public void newLine(String name, String val) {
        addLabel(name);
        addCtrl(new JTextField(val));
    }
    /**
     * vl supplies the choices, and b decides whether free text may be typed into the box.
     */
    public void newLine(String name, String val, Vector<String> vl, boolean b) {
        addLabel(name);
        JComboBox comboBox = new JComboBox<String>(vl);
        comboBox.setEditable(b);
        comboBox.setSelectedItem(val);
        addCtrl(comboBox);
    }
    /**
     * Keeps a slider in column 0 and a number field in column 1 in step. The slider works in
     * tenths, so a value of 2.5 is slider position 25.
     */
    class JSliderPane extends JPanel {
        // slider units: the real value multiplied by 10
        private Double theValue;
        private JNumberTextField numberTextField;
        @Override
        public void setFont(Font font) {
            super.setFont(font);
        }
        /**
         * vl holds the minimum, the maximum and an optional tick step. For example, vl [0.5, 3.0,
         * 0.25] gives a slider range of 5 to 30 and a minor tick spacing of round(2.5) = 3.
         * Without a third entry the spacing is 10, that is, whole units.
         */
        public JSliderPane(Double val, Vector<Double> vl) {
            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            theValue = val * 10;
            JSlider slider = new JSlider((int)Math.floor(vl.get(0)*10), (int)Math.floor(vl.get(1)*10));
            JNumberTextField ntf = new JNumberTextField(vl.get(0), vl.get(1));
            if (vl.size() > 2)
                slider.setMinorTickSpacing((int) Math.round(vl.get(2) * 10));
            else
                slider.setMinorTickSpacing(10);
            slider.setSnapToTicks(true);
            // On focus loss, an empty field or a lone "-" is restored from the last slider value.
            // Otherwise the text is parsed and sent to the slider in tenths, e.g. "1.26" becomes
            // 13; if the position changes, the change listener then rewrites the text as "1.3".
            // Parse failures are printed and leave both controls unchanged.
            ntf.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    JNumberTextField jntf = (JNumberTextField)e.getSource();
                    String s = jntf.getText();
                    try {
                        if (s.equals("-") || s.equals(""))
                            jntf.setText(String.valueOf(theValue / 10));
                        else {
                            Double v = Double.parseDouble(s);
                            slider.setValue((int) Math.round(v * 10));
                        }
                    }catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            });
            numberTextField = ntf;
            numberTextField.setFont(_1FCPCFConfWnd.this.FONT_SANSSERIF_000_013);
            // The initial text and slider position are set before the change listener is attached,
            // so the field keeps val's own text rather than a rounded tenth.
            ntf.setText(val.toString());
            // intValue truncates, e.g. val 1.25 becomes 12.5 and the slider starts at 12.
            slider.setValue(theValue.intValue());
            slider.setPreferredSize(JBDimension.create(new Dimension(200, 22)));
            ntf.setPreferredSize(JBDimension.create(new Dimension(50, 22)));
            add(slider);
            add(ntf);
            gbl.setConstraints(slider, new GBC(0, 0));
            gbl.setConstraints(ntf, new GBC(1, 0));
            // Every slider move stores the position in theValue and shows it divided by ten, e.g.
            // position 13 displays "1.3".
            slider.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    theValue = (double) slider.getValue();
                    numberTextField.setText(String.valueOf(theValue / 10));
                }
            });
        }
        /**
         * Returns the field's text as a number when it parses, so a typed value that never reached
         * the slider still counts. Otherwise it falls back to the slider position divided by ten.
         */
        public Double getValue() {
            try {
                Double v = Double.parseDouble(numberTextField.getText());
                return v + 0d;
            }catch (Exception e) {
                return theValue / 10;
            }
        }
    }
    /**
     * vl is handed to JSliderPane as the minimum, the maximum and an optional step.
     */
    public void newLine(String name, Double val, Vector<Double> vl) {
        addLabel(name);
        addCtrl(new JSliderPane(val, vl));
    }
    /**
     * Reads each control by type: a combo box gives its selected item (possibly edited text), a
     * text field a String, a check box a Boolean and a slider pane a Double. Any other type
     * throws.
     */
    public ArrayList<Object> getResults() {
        ArrayList<Object> ret = new ArrayList<>();
        for (Object obj: objList) {
            if (obj instanceof JComboBox) {
                JComboBox comboBox = (JComboBox) obj;
                ret.add(comboBox.getSelectedItem());
            }
            else if (obj instanceof JTextField) {
                JTextField textField = (JTextField) obj;
                ret.add(textField.getText());
            }
            else if (obj instanceof JCheckBox) {
                JCheckBox checkBox = (JCheckBox) obj;
                ret.add(checkBox.getModel().isSelected());
            }
            else if (obj instanceof JSliderPane) {
                JSliderPane sliderPane = (JSliderPane) obj;
                ret.add(sliderPane.getValue());
            }
            else
                throw new RuntimeException(_1FCPUtils._LANG("UnkownError") + ": #597");
        }
        return ret;
    }
    public boolean isOK() {
        return this.isOK;
    }

    public JTable getConfTable() {
        return this.confTable;
    }
    /**
     * Builds a two-cell button bar at the bottom. Confirm becomes the root pane's default button,
     * so Enter triggers it.
     */
    private void createOKCancelButtons() {
        JPanel jp = new JPanel(new GridLayout(1, 2));
        JButton jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("Confirm")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });
        this.getRootPane().setDefaultButton(jbt);
        jp.add(jbt);

        jbt = new JButton(new AbstractAction(_1FCPUtils._LANG("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
        jp.add(jbt);
        mp.add(jp, BorderLayout.SOUTH);
    }
    private void onOK() {
        isOK = true;
        setVisible(false);
    }
    private void onCancel() {
        isOK = false;
        setVisible(false);
    }
    /**
     * Each data row is [name, value, …]. A String with a Vector and an editable flag becomes a
     * combo box, and a lone String a text field. A Double with a Vector becomes a slider, a lone
     * Double a text field, and a Boolean a check box. Returns a map from name to value; when names
     * repeat, the last row wins.
     */
    public static Map<String, Object> showCFConfDialog(Component parent, String title, ArrayList<ArrayList<Object>> data)
    {
        Map<String, Object> ret;
        _1FCPCFConfWnd dlg = new _1FCPCFConfWnd();
        Point p = parent.getLocationOnScreen();
        dlg.setSize(JBDimension.create(new Dimension(500, 300))); // set the dialog's size
        // position the dialog relative to the parent's top-left corner
        dlg.setLocation(p.x - dlg.getWidth() + JBUI.scale(50), p.y + JBUI.scale(20));
        ret = new HashMap<>();
        dlg.setTitle(title);
        for (ArrayList<Object> ov: data) {
            String name = ov.get(0).toString();
            Object val = ov.get(1);
            if (val instanceof String) {
                if (ov.size() > 2) {
                    Object obj = ov.get(2);
                    if (obj instanceof Vector)
                    {
                        Vector<String> v = (Vector<String>)obj;
                        dlg.newLine(name, val.toString(), v, (boolean)(ov.get(3)));
                    }
                }
                else
                    dlg.newLine(name, val.toString());
            }
            else if (val instanceof Double) {
                if (ov.size() > 2) {
                    Object obj = ov.get(2);
                    if (obj instanceof Vector)
                    {
                        Vector<Double> v = (Vector<Double>)obj;
                        dlg.newLine(name, (Double)val, v);
                    }
                }
                else {
                    // Whole numbers are shown without a fraction, e.g. 3.0 becomes "3", while 2.5
                    // stays "2.5". Either way, the row returns a String when confirmed.
                    double x = (double)val;
                    if (x-Math.floor(x) <=1e-9)
                        dlg.newLine(name, String.format("%d", ((Double)val).longValue()));
                    else
                        dlg.newLine(name, val.toString());
                }
            }
            else if (val instanceof Boolean) {
                dlg.newLine(name, (boolean)val);
            }
            else
                throw new RuntimeException(_1FCPUtils._LANG("UnkownError") + ": #5157");
        }
        // Returns only after a button hides the dialog, because the dialog is modal.
        dlg.setVisible(true);
        ArrayList<Object> objects = dlg.getResults();
        // Results are matched to data rows by position, one control per row, in insertion order.
        // Cancel keeps each row's given value.
        for (int i = 0; i < objects.size(); i++) {
            String name = data.get(i).get(0).toString();
            // On confirm the control's value is used; otherwise the row's original value is kept
            // with its original type, e.g. a Double stays a Double.
            ret.put(name, dlg.isOK() ? objects.get(i) : data.get(i).get(1));
        }
        // Disposed only after the results are read, since getResults queries the live controls.
        dlg.dispose();
        return ret;
    }
}
