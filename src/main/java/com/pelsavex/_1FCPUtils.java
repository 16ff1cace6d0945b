/*
 * Static helpers shared by the program. Strings are looked up in a properties resource loaded once
 * on the first call. Typed settings are read and written in an INI file under the user's home.
 * Byte streams become text or hex, and images are read, scaled, grayed and turned into
 * black-and-white masks. The class also holds one lazily built Lua state with a doResFile
 * function. Both lazy fields are guarded by the class lock.
 */
package com.pelsavex;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.function.IntPredicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.ini4j.Ini;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Static helpers shared by the windows: strings, settings, streams, images, the clipboard and the
 * one Lua state of the program.
 */
public class _1FCPUtils {
    /**
     * Filled on the first _LANG call. If the resource fails to load, the table stays empty and is
     * not loaded again, so each key comes back as itself.
     */
    private static Properties strings;
    /**
     * Built once by sharedLuaState and then reused.
     */
    private static Globals luaState;

    /**
     * The English text of a string key, or the key itself when the strings resource lacks it.
     */
    public static synchronized String _LANG(String key) {
        if (strings == null) {
            strings = new Properties();
            try (InputStream is = _1FCPUtils.class.getResourceAsStream("/com/pelsavex/strings.properties")) {
                strings.load(new InputStreamReader(is, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strings.getProperty(key, key);
    }

    public static Locale currentLocale() {
        return Locale.getDefault();
    }

    public static int currentTimeSeconds() {
        // Whole seconds since the epoch, truncated and cast to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    // Settings: ${user.home}/.1fcp/config.ini, read anew on every call so that other windows and
    // scripts see each change at once.

    private static File configFile() {
        return new File(System.getProperty("user.home"), ".1fcp/config.ini");
    }

    /**
     * Shares the class lock with configSet, so within this JVM a read never sees a half-written
     * file. Null when the file does not exist, and then each typed getter returns its default.
     */
    private static synchronized String configOpt(String section, String key) throws IOException {
        File f = configFile();
        return f.exists() ? new Ini(f).get(section, key) : null;
    }

    private static synchronized void configSet(String section, String key, Object value) throws IOException {
        File f = configFile();
        // The folder and an empty file are made first, so the Ini constructor has a file to read.
        // The store then rewrites the whole file with the value as text.
        f.getParentFile().mkdirs();
        f.createNewFile();
        Ini ini = new Ini(f);
        ini.put(section, key, value);
        ini.store();
    }

    public static String configOptString(String section, String key, String defaultValue) throws IOException {
        String v = configOpt(section, key);
        return v == null ? defaultValue : v;
    }

    public static int configOptInteger(String section, String key, int defaultValue) throws IOException {
        String v = configOpt(section, key);
        // Surrounding spaces are trimmed; text that is not a number throws NumberFormatException
        // to the caller.
        return v == null ? defaultValue : Integer.parseInt(v.trim());
    }

    public static double configOptDouble(String section, String key, double defaultValue) throws IOException {
        String v = configOpt(section, key);
        return v == null ? defaultValue : Double.parseDouble(v.trim());
    }

    public static boolean configOptBoolean(String section, String key, boolean defaultValue) throws IOException {
        String v = configOpt(section, key);
        // Any text other than "true" in any case reads as false.
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static void configSetString(String section, String key, String value) throws IOException {
        configSet(section, key, value);
    }

    public static void configSetInteger(String section, String key, int value) throws IOException {
        configSet(section, key, value);
    }

    public static void configSetDouble(String section, String key, double value) throws IOException {
        configSet(section, key, value);
    }

    public static void configSetBoolean(String section, String key, boolean value) throws IOException {
        configSet(section, key, value);
    }

    public static byte[] readInputStreamBytes(InputStream is) throws IOException {
        // Reads to the end of the stream; closing it is left to the caller.
        return is.readAllBytes();
    }

    public static String readInputStreamString(InputStream is, String charset) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        return new String(readInputStreamBytes(is), charset);
    }

    public static String readInputStreamBytesHexString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte b : readInputStreamBytes(is)) {
            // Masking gives the unsigned byte, so -1 prints "ff"; each byte adds exactly two
            // digits.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * These return null when the data is no image.
     */
    public static BufferedImage loadImage(byte[] data) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    public static BufferedImage loadImage(File file) throws IOException {
        return ImageIO.read(file);
    }

    public static BufferedImage loadImage(InputStream is) throws IOException {
        return ImageIO.read(is);
    }

    public static Icon loadIcon(String path) throws IOException {
        // A path without a leading '/' is resolved against this class's package.
        URL url = _1FCPUtils.class.getResource(path);
        if (url == null) {
            throw new IOException("resource not found: " + path);
        }
        return new ImageIcon(url);
    }

    public static Icon loadIcon(String path, int width, int height, int hints) throws IOException {
        // The cast holds because the method above always returns an ImageIcon.
        Image image = ((ImageIcon) loadIcon(path)).getImage();
        return new ImageIcon(image.getScaledInstance(width, height, hints));
    }

    public static BufferedImage scaleImage(BufferedImage bi, double factor) {
        // Each side is rounded and kept at least 1: a 40-pixel width at factor 0.01 gives 0.4,
        // which rounds to 0 and becomes 1.
        int w = Math.max(1, (int) Math.round(bi.getWidth() * factor));
        int h = Math.max(1, (int) Math.round(bi.getHeight() * factor));
        // ARGB output keeps the source's transparency.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        var g = out.createGraphics();
        g.drawImage(bi.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        return out;
    }

    private static int gray(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Luma weights 0.299, 0.587 and 0.114 in integer thousandths, so the result stays in
        // 0..255 and can index the histogram. Pure red 0xFF0000 gives 255 * 299 / 1000 = 76.
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /**
     * A gray pixel above the threshold turns white, any other black; with useOtsu the threshold is
     * the one that best separates the image's two gray classes.
     */
    public static BufferedImage thresholdWithOpenCVStyle(BufferedImage bi, int threshold, boolean useOtsu) {
        int w = bi.getWidth(), h = bi.getHeight();
        int[] grays = new int[w * h];
        int[] histogram = new int[256];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = gray(bi.getRGB(x, y));
                grays[y * w + x] = v;
                histogram[v]++;
            }
        }
        if (useOtsu) {
            long sumAll = 0;
            for (int i = 0; i < 256; i++) {
                sumAll += (long) i * histogram[i];
            }
            long countBelow = 0, sumBelow = 0;
            double best = -1;
            // Otsu's method puts grays at or below t in the lower class and picks the t with the
            // largest between-class variance. The product is left unnormalized, since only the
            // comparison matters. The final "> threshold" test then matches these classes.
            for (int t = 0; t < 256; t++) {
                countBelow += histogram[t];
                sumBelow += (long) t * histogram[t];
                long countAbove = grays.length - countBelow;
                // A t that leaves one class empty is skipped. If the whole image is one gray,
                // every t is skipped and the caller's threshold is kept.
                if (countBelow == 0 || countAbove == 0) {
                    continue;
                }
                double meanBelow = (double) sumBelow / countBelow;
                double meanAbove = (double) (sumAll - sumBelow) / countAbove;
                // The first factor is cast to double, so the product of two pixel counts is taken
                // in floating point.
                double between = (double) countBelow * countAbove * (meanBelow - meanAbove) * (meanBelow - meanAbove);
                if (between > best) {
                    best = between;
                    threshold = t;
                }
            }
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int i = 0; i < grays.length; i++) {
            out.setRGB(i % w, i / w, grays[i] > threshold ? 0xFFFFFF : 0);
        }
        return out;
    }

    /**
     * Similarity in percent: 100 for the same color, 0 at the largest distance of the algorithm.
     */
    private static double similarity(int rgb, int color, ColorSimilarityAlgorithm algorithm) {
        int dr = Math.abs(((rgb >> 16) & 0xFF) - ((color >> 16) & 0xFF));
        int dg = Math.abs(((rgb >> 8) & 0xFF) - ((color >> 8) & 0xFF));
        int db = Math.abs((rgb & 0xFF) - (color & 0xFF));
        return switch (algorithm) {
            // Manhattan distance reaches at most 3 * 255 = 765. A red difference of 51 alone gives
            // 100 * (1 - 51 / 765) = 93.33.
            case Manhattan -> 100.0 * (1 - (dr + dg + db) / 765.0);
            // The largest Euclidean distance is the cube diagonal, sqrt(3) * 255, about 441.7.
            case Euclidean -> 100.0 * (1 - Math.sqrt(dr * dr + dg * dg + db * db) / (Math.sqrt(3) * 255));
            // Any other algorithm uses the largest single-channel difference: the same red
            // difference of 51 gives 100 * (1 - 51 / 255) = 80.
            default -> 100.0 * (1 - Math.max(dr, Math.max(dg, db)) / 255.0);
        };
    }

    private static BufferedImage binaryzation(BufferedImage bi, boolean whiteBackground,
                                              IntPredicate isForeground) {
        // Foreground is black on a white background and white on a black one. The XOR gives the
        // background the other of the two colors.
        int fg = whiteBackground ? 0 : 0xFFFFFF;
        BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                out.setRGB(x, y, isForeground.test(bi.getRGB(x, y)) ? fg : 0xFFFFFF ^ fg);
            }
        }
        return out;
    }

    /**
     * A pixel is foreground where its similarity to a listed color reaches that entry's percent.
     */
    public static BufferedImage binaryzationCS(BufferedImage bi, Vector<ColorSim> colorSims,
                                               ColorSimilarityAlgorithm algorithm, boolean whiteBackground) {
        // A pixel needs to match only one entry; an empty list marks every pixel as background.
        return binaryzation(bi, whiteBackground, rgb -> colorSims.stream()
                .anyMatch(cs -> similarity(rgb, cs.getColor(), algorithm) >= cs.getSim()));
    }

    /**
     * A pixel is foreground where every channel lies within the entry's offset of its color.
     */
    public static BufferedImage binaryzationCO(BufferedImage bi, Vector<ColorOffset> colorOffsets,
                                               boolean whiteBackground) {
        // Each channel is checked against its own range: colorR 100 with offsetR 10 accepts red
        // values 90 to 110.
        return binaryzation(bi, whiteBackground, rgb -> colorOffsets.stream().anyMatch(co ->
                Math.abs(((rgb >> 16) & 0xFF) - co.colorR) <= co.offsetR
                        && Math.abs(((rgb >> 8) & 0xFF) - co.colorG) <= co.offsetG
                        && Math.abs((rgb & 0xFF) - co.colorB) <= co.offsetB));
    }

    /**
     * The program's one Lua state, with doResFile(path) running a classpath resource.
     */
    public static synchronized Globals sharedLuaState() {
        // Created on first use under the class lock, so only one instance is ever handed out.
        if (luaState == null) {
            Globals _G = JsePlatform.standardGlobals();
            _G.set("doResFile", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue path) {
                    String name = path.checkjstring();
                    // Resources are looked up through this class, so a name should start with '/'.
                    // A missing one gives a null stream, which try-with-resources accepts, and the
                    // explicit throw reports it.
                    try (InputStream is = _1FCPUtils.class.getResourceAsStream(name)) {
                        if (is == null) {
                            throw new IOException("resource not found: " + name);
                        }
                        // The resource name becomes the chunk name, so Lua errors point at it. The
                        // chunk runs at once, and only its first return value is passed back, nil
                        // if it returns nothing.
                        Varargs results = _G.load(readInputStreamString(is, "UTF-8"), name).invoke();
                        return results.arg1();
                    } catch (IOException e) {
                        // The IOException becomes a LuaError, so Lua code can catch it with pcall.
                        throw new LuaError(e.getMessage());
                    }
                }
            });
            luaState = _G;
        }
        return luaState;
    }

    public static void writePasteboard(byte[] data) {
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The bytes are decoded as UTF-8 and placed on the clipboard as plain text, with no owner
        // to notify.
        clip.setContents(new StringSelection(new String(data, StandardCharsets.UTF_8)), null);
    }

    public static String readPasteboard() {
        try {
            Transferable tf = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (tf != null && tf.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                // Returns "" both when the clipboard holds no text and when reading it fails.
                return (String) tf.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static long ipToLong(String ip) {
        long result = 0;
        for (String part : ip.trim().split("\\.")) {
            result = (result << 8) | (Long.parseLong(part) & 0xFF);
        }
        return result;
    }

    /**
     * The dotted module names of the .lua files under dir (relative to the working directory),
     * sorted; e.g. customformats/points.lua gives customformats.points.
     */
    public static ArrayList<String> getModuleList(String dir, boolean recurse) {
        ArrayList<String> modules = new ArrayList<>();
        Path root = Paths.get(dir);
        // walk descends into every subfolder and also yields the root itself; list yields only
        // direct entries. The try closes the stream, which releases the open directory handles.
        try (Stream<Path> paths = recurse ? Files.walk(root) : Files.list(root)) {
            paths.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".lua")).forEach(p -> {
                String rel = p.toString();
                rel = rel.substring(0, rel.length() - ".lua".length());
                // The path keeps dir as given, so dir's own parts become the leading names.
                modules.add(rel.replace(File.separatorChar, '.'));
            });
        } catch (IOException e) {
            // A missing or unreadable folder is reported here, and the names collected so far are
            // still returned.
            e.printStackTrace();
        }
        Collections.sort(modules);
        return modules;
    }
}
