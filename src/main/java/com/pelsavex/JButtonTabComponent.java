package com.pelsavex;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tab header used under the "system" look and feel: the tab's title and a button that closes the
 * tab through the pane's closeTabAt, so the pane's close check still runs.
 */
public class JButtonTabComponent extends JPanel {
    public final JButton closeButton = new JButton("×");

    public JButtonTabComponent(JTabbedDocPane pane) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
        // The label reads the title on each paint, so setTitleAt shows without rebuilding this.
        JLabel title = new JLabel() {
            @Override
            public String getText() {
                int i = pane.indexOfTabComponent(JButtonTabComponent.this);
                return i < 0 ? "" : pane.getTitleAt(i);
            }
        };
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        add(title);
        closeButton.setToolTipText(_1FCPUtils._LANG("CloseThisTab"));
        closeButton.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        closeButton.setContentAreaFilled(false);
        closeButton.setFocusable(false);
        closeButton.addActionListener(e -> {
            int i = pane.indexOfTabComponent(this);
            if (i >= 0) {
                pane.closeTabAt(i);
            }
        });
        add(closeButton);
    }

    public JButton getCloseButton() {
        return closeButton;
    }
}
