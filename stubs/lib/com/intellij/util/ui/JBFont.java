// Stand-in for the IDE platform's JBFont (no registry serves it): the font as given, scale factor 1.
package com.intellij.util.ui;

import java.awt.Font;

public class JBFont extends Font {
    private JBFont(Font font) {
        super(font);
    }

    public static JBFont create(Font font) {
        return font instanceof JBFont ? (JBFont) font : new JBFont(font);
    }
}
