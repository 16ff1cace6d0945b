/*
 * Immutable pair of a colour and a similarity score, read back through its getters.
 */
package com.pelsavex;

public class ColorSim {
    private int color;
    private double sim;

    public ColorSim(int color, double sim) {
        this.color = color;
        this.sim = sim;
    }

    public int getColor () {
        return color;
    }

    public double getSim () {
        return sim;
    }
}
