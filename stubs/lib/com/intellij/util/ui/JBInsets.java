// Stand-in for the IDE platform's JBInsets (no registry serves it): the insets as given, scale factor 1.
package com.intellij.util.ui;

import java.awt.Insets;

public class JBInsets extends Insets {
    public JBInsets(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }

    public static JBInsets create(Insets insets) {
        return new JBInsets(insets.top, insets.left, insets.bottom, insets.right);
    }
}
