// Stand-in for the IDE platform's JBUI (no registry serves it): sizes for a scale factor of 1.
package com.intellij.util.ui;

public class JBUI {
    public static int scale(int i) {
        return i;
    }

    public static int scaleFontSize(float fontSize) {
        return Math.round(fontSize);
    }
}
