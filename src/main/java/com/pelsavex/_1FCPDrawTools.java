/*
 * Draws text and rectangle outlines with a one-pixel halo so they stay readable on any background.
 * Each shape is first drawn several times in the halo colour at one-pixel offsets, then once in
 * the line colour on top. The instance methods use the Graphics given at construction and forward
 * to the static versions. Overloads that take no colours use the two default colours at the bottom
 * of the class. The getHaloRGB overloads all feed one shared PosColor scratch object, which picks
 * a halo value for a given line colour.
 */
package com.pelsavex;

import java.awt.Color;
import java.awt.Graphics;

public class _1FCPDrawTools {
    private final Graphics g;

    public _1FCPDrawTools(Graphics g) {
        //noinspection AssignmentOrReturnOfFieldWithMutableType
        this.g = g;
    }

    public void drawString(String s, Color hc, Color lc, int x, int y) {
        drawString(g, s, hc, lc, x, y);
    }
    public void drawString(String s, int x, int y) {drawString(g, s, xHaloColor, xLineColor, x, y);}

    public void drawBox(Color hc, Color lc, int left, int top, int right, int bottom) {
        drawBox(g, hc, lc, left, top, right, bottom);
    }
    public void drawBox(int left, int top, int right, int bottom) {drawBox(g, xHaloColor, xLineColor, left,top,right,bottom);}

    /**
     * The halo pass covers all eight neighbours of (x, y): for (10, 20) the copies span x 9..11
     * and y 19..21. The centre copy is drawn last so the line colour stays on top, and the
     * Graphics is left set to lc afterwards.
     */
    public static void drawString(Graphics g, String s, Color hc, Color lc, int x, int y)
    {
        // 按 1 像素步进晕染
        g.setColor(hc);
        g.drawString(s, x-1, y);
        g.drawString(s, x+1, y);
        g.drawString(s, x-1, y-1);
        g.drawString(s, x+1, y-1);
        g.drawString(s, x-1, y+1);
        g.drawString(s, x+1, y+1);
        g.drawString(s, x, y+1);
        g.drawString(s, x, y-1);
        g.setColor(lc);
        g.drawString(s, x, y);
    }
    public static void drawString(Graphics g, String s, int x, int y) {drawString(g, s, xHaloColor, xLineColor, x, y);}

    /**
     * Each halo pass redraws the four edges shifted one pixel up, down, left and right. For a box
     * (10,10)-(20,20), the first pass puts the top edge at y 9 and the second at y 11. The outline
     * in lc is drawn last, over all of them.
     */
    public static void drawBox(Graphics g, Color hc, Color lc, int left, int top, int right, int bottom)
    {
        // 按 1 像素步进晕染
        g.setColor(hc);
        g.drawLine(left, top-1, left, bottom-1);
        g.drawLine(left, top-1, right, top-1);
        g.drawLine(right, top-1, right, bottom-1);
        g.drawLine(left, bottom-1, right, bottom-1);

        g.drawLine(left, top+1, left, bottom+1);
        g.drawLine(left, top+1, right, top+1);
        g.drawLine(right, top+1, right, bottom+1);
        g.drawLine(left, bottom+1, right, bottom+1);

        g.drawLine(left-1, top, left-1, bottom);
        g.drawLine(left-1, top, right-1, top);
        g.drawLine(right-1, top, right-1, bottom);
        g.drawLine(left-1, bottom, right-1, bottom);

        g.drawLine(left+1, top, left+1, bottom);
        g.drawLine(left+1, top, right+1, top);
        g.drawLine(right+1, top, right+1, bottom);
        g.drawLine(left+1, bottom, right+1, bottom);

        g.setColor(lc);
        g.drawLine(left, top, left, bottom);
        g.drawLine(left, top, right, top);
        g.drawLine(right, top, right, bottom);
        g.drawLine(left, bottom, right, bottom);
    }
    public static void drawBox(Graphics g, int left, int top, int right, int bottom) {drawBox(g, xHaloColor, xLineColor, left,top,right,bottom);}

    public static int getHaloRGB(Color lineColor) {
        return getHaloRGB(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue());
    }

    public static int getHaloRGB(PosColor lineColor) {
        return getHaloRGB(lineColor.getR(), lineColor.getG(), lineColor.getB());
    }

    private static final PosColor xHalo = new PosColor(0,0,0);
    /**
     * Loads the components into the single static xHalo object and asks it for the halo value, so
     * the result depends only on r, g and b, but every caller writes to the same instance.
     */
    public static int getHaloRGB(int r, int g, int b)
    {
        xHalo.setRGB(r,g,b);
        return xHalo.getHaloRGB();
    }
    /**
     * Default colours used by every overload that takes no colour arguments.
     */
    private static final Color xHaloColor = new Color(0xCCCCCC);
    private static final Color xLineColor = new Color(0x333333);
}
