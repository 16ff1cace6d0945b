/*
 * Calls the functions the program puts in its Lua state, either by running Lua source through
 * lua() or by fetching a function with fn and calling it on the event thread. Images travel as PNG
 * bytes inside Lua strings: png builds such a string from pixel colours, image decodes one, and
 * row reads the result back. The shown image is 40 x 30, as the size check states.
 */
package com.pelsavex;

import static com.pelsavex.App.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * The functions the program gives to custom formats in Lua.
 */
class LuaFunctionsTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    static BufferedImage image(LuaValue png) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(XXTColorPickerMainWnd.luaBytes(png)));
    }

    /**
     * Builds a one-pixel-high image with one pixel per colour and returns its PNG encoding as a
     * Lua string.
     */
    static LuaValue png(int... rgbs) throws Exception {
        BufferedImage bi = new BufferedImage(rgbs.length, 1, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < rgbs.length; i++) {
            bi.setRGB(i, 0, rgbs[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", out);
        return LuaValue.valueOf(out.toByteArray());
    }

    static int[] row(BufferedImage bi) {
        int[] r = new int[bi.getWidth()];
        for (int i = 0; i < r.length; i++) {
            // The low byte is blue; for the grey and black-and-white results checked here it
            // stands for every channel.
            r[i] = bi.getRGB(i, 0) & 0xFF;
        }
        return r;
    }

    static LuaValue fn(String name) {
        return wnd.getTheLuaState().get(name);
    }

    @Test
    void rectanglesOfTheImageAsPngJpegAndHex() throws Exception {
        // The corners are inclusive: x 1 to 4 gives 4 pixels and y 2 to 3 gives 2, and the
        // result's last pixel (3, 1) has the colour of (4, 3).
        BufferedImage rect = image(lua("return getRectPNGData(1, 2, 4, 3)"));
        assertEquals(4, rect.getWidth());
        assertEquals(2, rect.getHeight());
        assertEquals(color(4, 3), rect.getRGB(3, 1) & 0xFFFFFF);
        assertTrue(lua("return getRectPNGDataHex(1, 2, 4, 3) == string.toHex(getRectPNGData(1, 2, 4, 3))").toboolean());
        // JPEG data starts with the ffd8 marker, and quality 0.05 gives shorter hex than quality
        // 1.
        assertTrue(lua("return getRectJPEGDataHex(0, 0, 9, 9, 0.5)").tojstring().startsWith("ffd8"));
        assertTrue(lua("return #getRectJPEGDataHex(0, 0, 39, 29, 0.05) < #getRectJPEGDataHex(0, 0, 39, 29, 1)").toboolean());
        assertEquals("40x30", lua("local s = getImageSize() return s[1] .. 'x' .. s[2]").tojstring());

        // The 4 x 2 rectangle from (0, 0) to (3, 1), scaled by 2, becomes 8 x 4.
        BufferedImage scaled = image(onEdt(() -> fn("scaleImageData").call(lua("return getRectPNGData(0, 0, 3, 1)"), LuaValue.valueOf(2))));
        assertEquals(8, scaled.getWidth());
        assertEquals(4, scaled.getHeight());
    }

    @Test
    void thresholdFixedAndOtsu() throws Exception {
        // The greys are 50, 100 and 200: a fixed threshold of 60 leaves only 50 black, while -1
        // lets the function pick a threshold that puts 100 on the dark side too.
        LuaValue grays = png(0x323232, 0x646464, 0xC8C8C8);
        assertArrayEquals(new int[]{0, 255, 255}, row(image(onEdt(() -> fn("thresholdImageData").call(grays, LuaValue.valueOf(60))))));
        assertArrayEquals(new int[]{0, 0, 255}, row(image(onEdt(() -> fn("thresholdImageData").call(grays, LuaValue.valueOf(-1))))));
    }

    @Test
    void binaryzationBySimilarityAndByOffset() throws Exception {
        LuaValue reds = png(0xFF0000, 0xF00000, 0x0000FF);
        // With csim_algorithm 1 and similarity 95 the red 0xF00000 counts as a match for 0xFF0000
        // and goes black on the white background; with no algorithm given only the exact red does.
        LuaTable manhattan = (LuaTable) lua("return {white_background = true, csim_mode = true, csim_algorithm = 1, {0xFF0000, 95}}");
        assertArrayEquals(new int[]{0, 0, 255}, row(image(onEdt(() -> fn("binaryzationImageData").call(reds, manhattan)))));
        LuaTable largestChannel = (LuaTable) lua("return {white_background = true, csim_mode = true, {0xFF0000, 95}}");
        assertArrayEquals(new int[]{0, 255, 255}, row(image(onEdt(() -> fn("binaryzationImageData").call(reds, largestChannel)))));
        // In offset mode, with no white background, matches turn white: 0xF00000 differs from
        // 0xFF0000 by 0x0F in red, inside the 0x10 offset, so both reds give 255 and blue gives 0.
        LuaTable offset = (LuaTable) lua("return {{0xFF0000, 0x101010}}");
        assertArrayEquals(new int[]{255, 255, 0}, row(image(onEdt(() -> fn("binaryzationImageData").call(reds, offset)))));
    }

    @Test
    void imagesLoadedFromDataAndFilesOpenTabs() throws Exception {
        int tabs = onEdt(() -> images().getTabCount());
        // Loading PNG data under the name data.png and loading a PNG file each open a tab, titled
        // by that name and by the file name; the data tab holds the two-pixel image.
        onEdt(() -> fn("loadImageData").call(png(1, 2), LuaValue.valueOf("data.png")));
        File f = new File(WORK, "file.png");
        ImageIO.write(testImage(), "png", f);
        lua("loadImageFile('" + f.getPath() + "')");
        try {
            assertEquals(tabs + 2, (int) onEdt(() -> images().getTabCount()));
            assertEquals(2, (int) onEdt(() -> images().getImageScrollAt(images().indexOfTab("data.png")).getBufferedImage().getWidth()));
        } finally {
            onEdt(() -> {
                images().closeTabAt(images().indexOfTab("file.png"));
                images().closeTabAt(images().indexOfTab("data.png"));
                images().setSelectedIndex(0);
            });
        }
    }

    @Test
    void stringsConfigAndPasteboard() {
        assertEquals("aGk=", lua("return string.base64Encode('hi')").tojstring());
        assertEquals("hi", lua("return string.base64Decode('aGk=')").tojstring());
        // The flag upper-cases the digits and the 0x prefix alike: A is 41 and the newline 0A.
        assertEquals("0X410X0A", lua("return string.toHex('A\\n', true, '0x')").tojstring());
        // sub(3, 8) of the digits is 234567, whose characters are 0x32 to 0x37.
        assertEquals("323334353637", lua("return string.toHex(('0123456789'):sub(3, 8))").tojstring());
        // fromHex skips the space, so 41 and 42 give AB.
        assertEquals("AB", lua("return string.fromHex('4 142')").tojstring());
        // The stored 7 is read back instead of the default 1, and a missing key gives its default
        // d.
        assertEquals(7, lua("configSetInteger('LuaTest', 'n', 7) return configOptInteger('LuaTest', 'n', 1)").toint());
        assertEquals("d", lua("return configOptString('LuaTest', 'missing', 'd')").tojstring());
        assertEquals("copied", lua("writePasteboard('copied') return readPasteboard()").tojstring());
    }
}
