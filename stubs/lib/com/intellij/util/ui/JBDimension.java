// Stand-in for the IDE platform's JBDimension (no registry serves it): the size as given, scale factor 1.
package com.intellij.util.ui;

import java.awt.Dimension;

public class JBDimension extends Dimension {
    public JBDimension(int width, int height) {
        super(width, height);
    }

    public static JBDimension create(Dimension size) {
        return new JBDimension(size.width, size.height);
    }
}
