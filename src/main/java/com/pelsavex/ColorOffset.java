/*
 * Holds a packed 0xRRGGBB colour and an offset value, unpacking each into public 0–255 red, green
 * and blue fields once, at construction.
 */
package com.pelsavex;

public class ColorOffset {
    private int color;
    private int offset;
    public int colorR, colorG, colorB;
    public int offsetR, offsetG, offsetB;

    public ColorOffset(int color, int offset) {
        this.color = color;
        this.offset = offset;

        // Only the low 24 bits are split out, e.g. 0x12AB34 gives 18, 171 and 52, while getColor
        // and getOffset return the values exactly as passed.
        colorR = (color >> 16) & 0xFF;
        colorG = (color >> 8) & 0xFF;
        colorB = color & 0xFF;

        offsetR = (offset >> 16) & 0xFF;
        offsetG = (offset >> 8) & 0xFF;
        offsetB = offset & 0xFF;
    }

    public int getColor() {
        return color;
    }

    public int getOffset() {
        return offset;
    }

}
