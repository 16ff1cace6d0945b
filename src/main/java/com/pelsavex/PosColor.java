/*
 * A screen point with its colour, kept both as a packed 0xRRGGBB value and as separate red, green
 * and blue components, which every colour setter updates together. The undef flag marks the point
 * as unset only when every coordinate and colour argument is -1; setXY and setRGB always clear it,
 * and move leaves it alone. Equality and hashing use the position and colour but not the flag.
 */
package com.pelsavex;

import java.awt.Color;

public class PosColor implements Cloneable {
    private int x, y;
    private int c, r, g, b;
    /**
     * Starts true, so a constructor only has to clear it.
     */
    private boolean undef = true;

    public PosColor(int x, int y, int r, int g, int b) {
        // Only all -1 arguments leave the point undefined; for example, (-1, -1, 0, 0, 0) counts
        // as defined.
        if (x != -1 || y != -1 || r != -1 || g != -1 || b != -1) {
            undef = false;
        }

        this.x = x;
        this.y = y;
        this.r = r;
        this.g = g;
        this.b = b;
        // c is built from the components as given, so -1 components make it negative (-65793 for
        // three -1s) rather than masked.
        c = r * 65536 + g * 256 + b;
    }

    public PosColor(int x, int y, int rgb) {
        if (x != -1 || y != -1 || rgb != -1) {
            undef = false;
        }

        this.x = x;
        this.y = y;
        // Masking drops everything above the low 24 bits, so an rgb of -1 gives 255, 255, 255 and
        // c becomes 0xFFFFFF even when the point stays undefined.
        r = (rgb & 0xFF0000) >> 16;
        g = (rgb & 0xFF00) >> 8;
        b = rgb & 0xFF;
        c = r * 65536 + g * 256 + b;
    }

    public void setXY(int x, int y) {
        undef = false;

        this.x = x;
        this.y = y;
    }

    /**
     * Unlike setXY, this leaves the undef flag unchanged.
     */
    public void move(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setRGB(int r, int g, int b) {
        undef = false;

        this.r = r;
        this.g = g;
        this.b = b;
        c = r * 65536 + g * 256 + b;
    }

    public void setRGB(int rgb) {
        undef = false;

        r = (rgb & 0xFF0000) >> 16;
        g = (rgb & 0xFF00) >> 8;
        b = rgb & 0xFF;
        c = r * 65536 + g * 256 + b;
    }

    public void setXYRGB(int x, int y, int r, int g, int b) {
        if (x == -1 && y == -1 && r == -1 && g == -1 && b == -1) {
            undef = true;
        } else {
            undef = false;
        }

        this.x = x;
        this.y = y;
        this.r = r;
        this.g = g;
        this.b = b;
        c = r * 65536 + g * 256 + b;
    }

    public void setXYRGB(int x, int y, int rgb) {
        if (x == -1 && y == -1 && rgb == -1) {
            undef = true;
        } else {
            undef = false;
        }

        this.x = x;
        this.y = y;
        r = (rgb & 0xFF0000) >> 16;
        g = (rgb & 0xFF00) >> 8;
        b = rgb & 0xFF;
        c = r * 65536 + g * 256 + b;
    }

    public boolean isUndef() {
        return undef;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PosColor posColor = (PosColor) o;

        if (x != posColor.x)
            return false;
        if (y != posColor.y)
            return false;
        // Every setter computes c from r, g and b, so this check and the component checks test the
        // same colour.
        if (c != posColor.c)
            return false;
        if (r != posColor.r)
            return false;
        if (g != posColor.g)
            return false;
        return b == posColor.b;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal points hash alike.
        int result = (x + 1) * 17;
        result = 31 * result + y;
        result = 35 * result + c;
        result = 37 * result + r;
        result = 41 * result + g;
        result = 43 * result + b;
        return result;
    }

    @Override
    public String toString() {
        return String.format("XY:(%d,%d) RGB:(0x%06x) R:(%d) G:(%d) B(%d)", x, y, c, r, g, b);
    }

    @Override
    protected PosColor clone() throws CloneNotSupportedException {
        // All fields are primitives, so the shallow copy from Object.clone shares nothing with the
        // source.
        return (PosColor) super.clone();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRGB() {
        return c;
    }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    public Color getColor() {
        // Color requires each component to be between 0 and 255 and throws otherwise, as with the
        // -1 components from the five-argument constructor.
        return new Color(r, g, b);
    }

    /**
     * Builds a colour that stands out from the pixel. Each channel is inverted, then set to 0 if
     * the inverse is within 29 of 127, or to 255 if it is within 99, and kept otherwise. For
     * example, r of 128 gives 0, r of 200 (inverse 55) gives 255, r of 0 stays at 255 and r of 255
     * stays at 0.
     */
    public int getHaloRGB() {
        int oR = 255 - r;
        int oG = 255 - g;
        int oB = 255 - b;
        if (Math.abs(oR - 127) < 30)
            oR = 0;
        else if (Math.abs(oR - 127) < 100)
            oR = 255;
        if (Math.abs(oG - 127) < 30)
            oG = 0;
        else if (Math.abs(oG - 127) < 100)
            oG = 255;
        if (Math.abs(oB - 127) < 30)
            oB = 0;
        else if (Math.abs(oB - 127) < 100)
            oB = 255;

        return oR * 65536 + oG * 256 + oB;
    }
}
