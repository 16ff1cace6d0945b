package com.pelsavex;
import com.owtelse.codec.Base64;

import java.awt.AWTException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.table.DefaultTableModel;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class XXTColorPickerMainWnd extends JFrame {

    private JButton confCFButton;
    XXTColorPickerMainWnd mainWnd;
    private JButton captureButton;
    private String connectedDeviceIP = null;
    private int connectedDevicePort = 0;
    private Globals theLuaState;
    private boolean isNeedShowASRectLine = false;
    private boolean isNeedShowXCRectLine = false;
    private final _1FCPTabbedLuaEditorPane luaEditors = new _1FCPTabbedLuaEditorPane();

    /**
     * Installs every host function into the shared Lua state and then runs the startup script. The
     * script is loaded last so that all of these globals already exist when it runs its top-level
     * code.
     */
    private void initTheLuaState() throws AWTException {
        Globals _G = _1FCPUtils.sharedLuaState();
        theLuaState = _G;
        _G.set("getImagesTabPane", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return CoerceJavaToLua.coerce(tabbedImageScrollPane);
            }
        });
        _G.set("getEditorsTabPane", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return CoerceJavaToLua.coerce(luaEditors);
            }
        });
        _G.set("isASRectShow", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(isNeedShowASRectLine);
            }
        });
        _G.set("isXCRectShow", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(isNeedShowXCRectLine);
            }
        });
        _G.set("writePasteboard", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                _1FCPUtils.writePasteboard(arg.checkstring().m_bytes);
                return LuaValue.NONE;
            }
        });
        _G.set("readPasteboard", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(_1FCPUtils.readPasteboard());
            }
        });
        _G.set("capture", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // doClick runs the button's action on the calling thread, so a script capture goes
                // through exactly the same path as a user click.
                captureButton.doClick();
                return LuaValue.NONE;
            }
        });
        _G.set("scaleImageData", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                byte[] inputData = arg1.checkstring().m_bytes;
                double scale = arg2.checknumber().todouble();
                try {
                    var bs = new ByteArrayOutputStream();
                    var imOut = ImageIO.createImageOutputStream(bs);
                    var bi = _1FCPUtils.loadImage(inputData);
                    var scaledImage = _1FCPUtils.scaleImage(bi, scale);
                    ImageIO.write(scaledImage, "png", imOut);
                    return LuaValue.valueOf(bs.toByteArray());
                }
                catch (NullPointerException e) {
                    throw new LuaError("Error in 'scaleImageData': invalid image data.");
                }
                catch (Exception e) {
                    throw new LuaError("Error in 'scaleImageData': the data cannot be accessed.");
                }
            }
        });
        _G.set("thresholdImageData", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                byte[] inputData = arg1.checkstring().m_bytes;

                // A negative threshold selects Otsu mode, and 0 is passed instead of the negative
                // value. For example, -1 runs Otsu with 0, and 128 runs a fixed threshold of 128.
                // toint truncates, so 127.9 becomes 127.
                int threshold = arg2.checknumber().toint();
                boolean useOtsu;
                if (threshold < 0) {
                    useOtsu = true;
                }
                else {
                    useOtsu = false;
                }
                try {
                    var bs = new ByteArrayOutputStream();
                    var imOut = ImageIO.createImageOutputStream(bs);
                    var bi = _1FCPUtils.loadImage(inputData);
                    var thresholdImage = _1FCPUtils.thresholdWithOpenCVStyle(bi, Math.max(threshold, 0), useOtsu);
                    ImageIO.write(thresholdImage, "png", imOut);
                    return LuaValue.valueOf(bs.toByteArray());
                }
                catch (Exception e) {
                    throw new LuaError("Error in 'thresholdImageData': the data cannot be accessed.");
                }
            }
        });
        _G.set("binaryzationImageData", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                byte[] inputData = arg1.checkstring().m_bytes;
                var tab = arg2.checktable();
                // Lua truthiness applies: a missing key or false gives false, and any other value
                // gives true, including 0.
                boolean isWhiteBackground = tab.get("white_background").toboolean();
                boolean isCSimMode = tab.get("csim_mode").toboolean();
                Function<BufferedImage, BufferedImage> binaryzation;
                if (isCSimMode) {
                    ColorSimilarityAlgorithm colorSimilarityAlgorithm;
                    // 1 selects Manhattan and 2 selects Euclidean. Any other integer, a
                    // non-integer, or a missing key falls back to Default.
                    if (tab.get("csim_algorithm").isint()) {
                        switch (tab.get("csim_algorithm").toint()) {
                            case 1 -> colorSimilarityAlgorithm = ColorSimilarityAlgorithm.Manhattan;
                            case 2 -> colorSimilarityAlgorithm = ColorSimilarityAlgorithm.Euclidean;
                            default -> colorSimilarityAlgorithm = ColorSimilarityAlgorithm.Default;
                        }
                    }
                    else {
                        colorSimilarityAlgorithm = ColorSimilarityAlgorithm.Default;
                    }
                    Vector<ColorSim> colorSims = new Vector<>();
                    // The color entries are the array part of the same options table, each shaped
                    // as {color, value}. The named keys above do not count toward length(), so
                    // options and colors can share one table.
                    for (int i = 1; i <= tab.length(); i++) {
                        int color = tab.get(i).get(1).toint();
                        int sim = tab.get(i).get(2).toint();
                        colorSims.add(new ColorSim(color, sim));
                    }
                    // The mode and color list are fixed here, before the image is decoded, so the
                    // try block below only covers decoding, binarizing and encoding.
                    binaryzation = new Function<BufferedImage, BufferedImage>() {
                        @Override
                        public BufferedImage apply(BufferedImage bi) {
                            var result = _1FCPUtils.binaryzationCS(
                                    bi,
                                    colorSims,
                                    colorSimilarityAlgorithm,
                                    isWhiteBackground);
                            return result;
                        }
                    };
                }
                else {
                    Vector<ColorOffset> colorOffsets = new Vector<>();
                    for (int i = 1; i <= tab.length(); i++) {
                        int color = tab.get(i).get(1).toint();
                        int offset = tab.get(i).get(2).toint();
                        colorOffsets.add(new ColorOffset(color, offset));
                    }
                    binaryzation = new Function<BufferedImage, BufferedImage>() {
                        @Override
                        public BufferedImage apply(BufferedImage bi) {
                            var result = _1FCPUtils.binaryzationCO(
                                    bi,
                                    colorOffsets,
                                    isWhiteBackground);
                            return result;
                        }
                    };
                }
                try {
                    var bs = new ByteArrayOutputStream();
                    var imOut = ImageIO.createImageOutputStream(bs);
                    var bi = _1FCPUtils.loadImage(inputData);
                    ImageIO.write(binaryzation.apply(bi), "png", imOut);
                    return LuaValue.valueOf(bs.toByteArray());
                }
                catch (NullPointerException e) {
                    throw new LuaError("Error in 'binaryzationImageData': invalid image data.");
                }
                catch (Exception e) {
                    throw new LuaError("Error in 'binaryzationImageData': the data cannot be accessed.");
                }
            }
        });
        _G.set("loadImageData", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                try {
                    LocalDateTime currentDateTime = LocalDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
                    String formattedDateTime = currentDateTime.format(formatter);
                    // The default tab name has the form IMG_yyyyMMddHHmmssSSS.png, which is unique
                    // only to the millisecond. Two calls within the same millisecond produce the
                    // same name.
                    String fileName = arg2.optjstring(String.format("IMG_%s.png", formattedDateTime));
                    tabbedImageScrollPane.addTabEx(fileName,
                            _1FCPUtils.loadImage(arg1.checkstring().m_bytes));
                }
                catch (NullPointerException e) {
                    throw new LuaError("Error in 'loadImageData': invalid image data.");
                }
                catch (Exception e) {
                    throw new LuaError("Error in 'loadImageData': the data cannot be accessed.");
                }
                return LuaValue.NONE;
            }
        });
        _G.set("loadImageFile", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                try {
                    // Only the last path element becomes the tab title, so files with the same
                    // name from different folders get identical titles.
                    File f = new File(arg.checkjstring());
                    tabbedImageScrollPane
                            .addTabEx(f.getName(), _1FCPUtils.loadImage(f));
                }
                catch (IOException e) {
                    throw new LuaError("Error in 'loadImageFile': file cannot be accessed.");
                }
                catch (NullPointerException e) {
                    throw new LuaError("Error in 'loadImageFile': invalid image file.");
                }
                return LuaValue.NONE;
            }
        });
        _G.set("getRectPNGData", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // All four coordinates are inclusive, so the width is right - left + 1. For
                // example, left=10 and right=19 gives a width of 10. Any part of the rectangle
                // outside the image makes getSubimage throw, which is reported through the Lua
                // error below.
                int left = args.checkint(1);
                int top = args.checkint(2);
                int right = args.checkint(3);
                int bottom = args.checkint(4);
                try {
                    // getSubimage returns an image that shares pixel data with the selected image
                    // rather than copying it.
                    var sub = tabbedImageScrollPane
                            .getSelectedImageScroll()
                            .getBufferedImage()
                            .getSubimage(left, top, right - left + 1, bottom - top + 1);
                    return LuaValue.valueOf(writeMaxCompressedPng(sub));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'getRectPNGData': " + e.getLocalizedMessage());
                }
            }
        });
        _G.set("getRectPNGDataHex", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int left = args.checkint(1);
                int top = args.checkint(2);
                int right = args.checkint(3);
                int bottom = args.checkint(4);
                try {
                    var sub = tabbedImageScrollPane
                            .getSelectedImageScroll()
                            .getBufferedImage()
                            .getSubimage(left, top, right - left + 1, bottom - top + 1);
                    var png = writeMaxCompressedPng(sub);
                    // Returns the same PNG bytes as getRectPNGData, but as a hex string.
                    return LuaValue.valueOf(_1FCPUtils.readInputStreamBytesHexString(new ByteArrayInputStream(png)));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'getRectPNGDataHex': " + e.getLocalizedMessage());
                }
            }
        });
        _G.set("getRectJPEGDataHex", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int left = args.checkint(1);
                int top = args.checkint(2);
                int right = args.checkint(3);
                int bottom = args.checkint(4);
                double quality = args.optdouble(5, 0.80d);
                var bs = new ByteArrayOutputStream();
                try {
                    var out = ImageIO.createImageOutputStream(bs);
                    var image = tabbedImageScrollPane.getSelectedImageScroll().getBufferedImage()
                            .getSubimage(left, top, right - left + 1, bottom - top + 1);
                    BufferedImage compressedImage = null;
                    // JPEG has no alpha channel. Non-premultiplied images are redrawn onto an
                    // opaque RGB image before writing, and only premultiplied ones keep ARGB_PRE.
                    if (image.isAlphaPremultiplied()) {
                        compressedImage = new BufferedImage(right - left + 1, bottom - top + 1, BufferedImage.TYPE_INT_ARGB_PRE);
                    }
                    else {
                        compressedImage = new BufferedImage(right - left + 1, bottom - top + 1, BufferedImage.TYPE_INT_RGB);
                    }
                    var g = compressedImage.getGraphics();
                    g.drawImage(image, 0, 0, null);
                    g.dispose();
                    // next() throws if no JPEG writer is registered. That exception is turned into
                    // a Lua error by the handler below.
                    var writer = ImageIO.getImageWritersByFormatName("JPEG").next();
                    writer.setOutput(out);
                    var param = writer.getDefaultWriteParam();
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality((float) quality);
                    writer.write(new IIOImage(compressedImage, null, null));
                    return LuaValue.valueOf(_1FCPUtils.readInputStreamBytesHexString(new ByteArrayInputStream(bs.toByteArray())));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'getRectJPEGDataHex': " + e.getLocalizedMessage());
                }
            }
        });
        // Encoding failures return nil, while base64Decode below raises a Lua error. Scripts must
        // check for nil here but use pcall there.
        _G.get("string").set("base64Encode", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                try {
                    return LuaValue.valueOf(Base64.encode(arg.checkstring().m_bytes));
                }
                catch (Exception e) {
                    return LuaValue.NIL;
                }
            }
        });
        _G.get("string").set("base64Decode", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                try {
                    return LuaValue.valueOf(Base64.decode(arg.checkjstring()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'base64Decode': the contents is not in valid Base64 scheme.");
                }
            }
        });
        _G.get("string").set("toHex", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue str, LuaValue capital, LuaValue prefix) {
                byte[] s = str.checkstring().m_bytes;
                boolean cap = capital.optboolean(false);
                String pre = prefix.optjstring("");
                var sb = new StringBuilder();
                for (byte aSrc : s) {
                    // Masking makes the byte unsigned: byte -1 becomes 255 and prints as "ff".
                    // Without the mask, toHexString would give "ffffffff".
                    int v = aSrc & 0xFF;
                    String hv = Integer.toHexString(v);
                    sb.append(pre);
                    // Single-digit values are left-padded, so 0x0a prints as "0a" and every byte
                    // takes exactly two digits after the prefix.
                    if (hv.length() < 2) {
                        sb.append(0);
                    }
                    sb.append(hv);
                }
                // Upper-casing runs over the whole result, including prefixes, so prefix "0x" with
                // capital=true produces "0X41" for "A".
                if (cap) {
                    return LuaValue.valueOf(sb.toString().toUpperCase());
                }
                else {
                    return LuaValue.valueOf(sb.toString());
                }
            }
        });
        _G.get("string").set("fromHex", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                byte[] s = arg.checkstring().m_bytes;
                byte[] w = new byte[2];
                var baos = new ByteArrayOutputStream();
                boolean leftByte = true;
                try {
                    for (final byte b : s) {
                        // Only the space byte is skipped, and it is skipped anywhere, even between
                        // the two digits of one byte, so "4 1" gives the single byte 0x41. Tabs
                        // and newlines fail the hex check and raise an error.
                        boolean b_isNotSpace = b != 0x20;
                        if (b_isNotSpace) {
                            boolean b_isHexChar =
                                    (b >= 0x30 && b <= 0x39) || (b >= 0x41 && b <= 0x46) || (b >= 0x61 && b <= 0x66);
                            if (!b_isHexChar) {
                                throw new LuaError("Error in 'fromHex': the contents is not xdigit string");
                            }
                            else {
                                if (leftByte) {
                                    w[0] = b;
                                    leftByte = false;
                                }
                                else {
                                    w[1] = b;
                                    // Both characters are validated hex digits, so the parsed
                                    // value is always in 0..255. For example, "ff" gives 255,
                                    // which the cast stores as byte -1.
                                    baos.write((byte) Integer.parseInt(new String(w), 16));
                                    leftByte = true;
                                }
                            }
                        }
                    }
                    return LuaValue.valueOf(baos.toByteArray());
                }
                catch (LuaError e) {
                    throw e;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("Error in 'fromHex': " + e.getLocalizedMessage());
                }
            }
        });
        _G.set("printLog", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                StringBuilder sb = new StringBuilder();
                // Arguments are joined with tabs and the line ends with a single newline. With
                // zero arguments nothing is printed, not even a newline.
                for (int i = 1; i <= args.narg(); i++) {
                    sb.append(args.arg(i).tostring().tojstring());
                    if (i != args.narg()) {
                        sb.append("\t");
                    }
                    else {
                        sb.append("\n");
                    }
                }
                mainWnd.print(sb.toString());
                return LuaValue.NONE;
            }
        });
        _G.set("getConnectedDeviceAPI", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                if (connectedDeviceIP != null && connectedDevicePort != 0) {
                    return LuaValue.valueOf("http://" + connectedDeviceIP + ":" + connectedDevicePort);
                }
                else {
                    return LuaValue.NIL;
                }
            }
        });
        // Every outcome is reported as a boolean return plus a log line, and this function never
        // raises. An empty injection string is treated as a connection failure.
        _G.set("uploadScriptAndRun", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                try {
                    if (TSCheckAuth()) {
                        String nloginjectstr = getNLogInjectionDefine();
                        if (nloginjectstr.equals("")) {
                            print(_1FCPUtils._LANG("ConnectionError") + "\n");
                            return LuaValue.valueOf(false);
                        }
                        String script = arg1.tostring().tojstring();
                        String fileName = arg2.optjstring("");
                        // The syntax check runs first, so a script that does not compile is
                        // neither uploaded nor run.
                        var p = XXTSyntaxCheck(script);
                        if (p.getLeft()) {
                            // An empty file name runs the script text inline. Otherwise the script
                            // is uploaded under that name and then started with dofile from the
                            // scripts folder under XXT_HOME_PATH.
                            if (fileName.equals("")) {
                                if (!SpawnScript(String
                                        .format("%s sys.msleep(1) %s", nloginjectstr, script)
                                        .getBytes(StandardCharsets.UTF_8))) {
                                    print(_1FCPUtils._LANG("UnableToRunScriptAgain") + "\n");
                                    return LuaValue.valueOf(false);
                                }
                                return LuaValue.valueOf(true);
                            }
                            else {
                                boolean upres = XXTUploadScript(fileName, script
                                        .getBytes(StandardCharsets.UTF_8));
                                if (upres) {
                                    if (!SpawnScript(String
                                            .format("%s sys.msleep(1) XXT_HOME_PATH = XXT_HOME_PATH or '/var/mobile/Media/1ferver' dofile(XXT_HOME_PATH..\"/lua/scripts/%s\")",
                                                    nloginjectstr,
                                                    fileName.replace("\"", "\\\""))
                                            .getBytes("UTF-8"))) {
                                        print(_1FCPUtils._LANG("UnableToRunScriptAgain") + "\n");
                                        return LuaValue.valueOf(false);
                                    }
                                    return LuaValue.valueOf(true);
                                }
                                else {
                                    print(_1FCPUtils._LANG("UploadFailure") + "\n");
                                    return LuaValue.valueOf(false);
                                }
                            }
                        }
                        else {
                            print(_1FCPUtils._LANG("Error") + String.format(": %s\n", p.getRight()));
                            return LuaValue.valueOf(false);
                        }
                    }
                    else {
                        return LuaValue.valueOf(false);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    print(_1FCPUtils._LANG("UnknownError") + ": #11154\n");
                    return LuaValue.valueOf(false);
                }
            }
        });
        _G.set("getImageSize", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // Returns two values, width and height. With no image tab open it returns 0, 0
                // instead of raising.
                LuaValue[] vs = new LuaValue[2];
                if (tabbedImageScrollPane.getTabCount() > 0) {
                    BufferedImage bi = tabbedImageScrollPane.getSelectedImageScroll().getBufferedImage();
                    vs[0] = LuaValue.valueOf(bi.getWidth());
                    vs[1] = LuaValue.valueOf(bi.getHeight());
                }
                else {
                    vs[0] = LuaValue.valueOf(0);
                    vs[1] = LuaValue.valueOf(0);
                }
                return LuaValue.listOf(vs);
            }
        });
        _G.set("configSetString", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue value) {
                try {
                    _1FCPUtils.configSetString(section.checkjstring(), key.checkjstring(), value.checkjstring());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("'configSetString' failed.\n" + e.getLocalizedMessage());
                }
                return LuaValue.NONE;
            }
        });
        // Any failure, including a key or default of the wrong type, returns the caller's default
        // value unchanged. The matching setter raises instead.
        _G.set("configOptString", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue defaultValue) {
                try {
                    return LuaValue.valueOf(_1FCPUtils
                            .configOptString(section.checkjstring(), key.checkjstring(), defaultValue.checkjstring()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return defaultValue;
                }
            }
        });
        _G.set("configSetBoolean", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue value) {
                try {
                    _1FCPUtils.configSetBoolean(section.checkjstring(), key.checkjstring(), value.checkboolean());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("'configSetBoolean' failed.\n" + e.getLocalizedMessage());
                }
                return LuaValue.NONE;
            }
        });
        _G.set("configOptBoolean", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue defaultValue) {
                try {
                    return LuaValue.valueOf(_1FCPUtils
                            .configOptBoolean(section.checkjstring(), key.checkjstring(), defaultValue.checkboolean()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return defaultValue;
                }
            }
        });
        _G.set("configSetInteger", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue value) {
                try {
                    _1FCPUtils.configSetInteger(section.checkjstring(), key.checkjstring(), value.checkint());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("'configSetInteger' failed.\n" + e.getLocalizedMessage());
                }
                return LuaValue.NONE;
            }
        });
        _G.set("configOptInteger", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue defaultValue) {
                try {
                    return LuaValue.valueOf(_1FCPUtils
                            .configOptInteger(section.checkjstring(), key.checkjstring(), defaultValue.checkint()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return defaultValue;
                }
            }
        });
        _G.set("configSetDouble", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue value) {
                try {
                    _1FCPUtils.configSetDouble(section.checkjstring(), key.checkjstring(), value.checkdouble());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new LuaError("'configSetDouble' failed.\n" + e.getLocalizedMessage());
                }
                return LuaValue.NONE;
            }
        });
        _G.set("configOptDouble", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue section, LuaValue key, LuaValue defaultValue) {
                try {
                    return LuaValue.valueOf(_1FCPUtils
                            .configOptDouble(section.checkjstring(), key.checkjstring(), defaultValue.checkdouble()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return defaultValue;
                }
            }
        });
        // Each row is {label, value[, choices, flag]}. A boolean value takes no choices. A number
        // is stored as a double and a string as text, and each may be followed by a choices table
        // and a flag, which are added only when the choices are a table.
        _G.set("dialogConfig", new org.luaj.vm2.lib.TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1,
                                 LuaValue arg2) {
                ArrayList<ArrayList<Object>> data = new ArrayList<>();
                LuaTable tab = arg2.checktable();
                if (tab != null) {
                    for (int i = 1; i <= tab.length(); i++) {
                        LuaTable tr = tab.get(i).checktable();
                        if (tr != null) {
                            ArrayList<Object> row = new ArrayList<>();
                            row.add(tr.get(1).tojstring());
                            if (tr.get(2).isboolean()) {
                                row.add(tr.get(2).checkboolean());
                            }
                            else if (tr.get(2).isnumber()) {
                                row.add(tr.get(2).checkdouble());
                                if (tr.get(3).istable()) {
                                    LuaTable vt = (LuaTable) tr.get(3);
                                    Vector<Double> vl = new Vector<>();
                                    for (int i1 = 1; i1 <= vt.length(); i1++) {
                                        vl.add(vt.get(i1).todouble());
                                    }
                                    row.add(vl);
                                    row.add(tr.get(4).toboolean());
                                }
                            }
                            else {
                                row.add(tr.get(2).tojstring());
                                if (tr.get(3).istable()) {
                                    LuaTable vt = (LuaTable) tr.get(3);
                                    Vector<String> vl = new Vector<>();
                                    for (int i1 = 1; i1 <= vt.length(); i1++) {
                                        vl.add(vt.get(i1).tojstring());
                                    }
                                    row.add(vl);
                                    row.add(tr.get(4).toboolean());
                                }
                            }
                            data.add(row);
                        }
                    }
                    // The dialog is anchored to confCFButton, and the call waits for its result
                    // map.
                    Map<String, Object> hm = _1FCPCFConfWnd.showCFConfDialog(confCFButton, arg1.checkjstring(), data);
                    LuaTable ret = new LuaTable();
                    // Boolean results stay booleans. Every other value is returned as a string
                    // from toString, so numeric fields come back as text.
                    for (String key : hm.keySet()) {
                        if (hm.get(key) instanceof Boolean) {
                            ret.set(key, LuaValue.valueOf((Boolean) hm.get(key)));
                        }
                        else {
                            ret.set(key, hm.get(key).toString());
                        }
                    }
                    return ret;
                }
                else {
                    throw new LuaError("'dialogConfig' error.");
                }
            }
        });
        _G.set("createTableDataModel", new org.luaj.vm2.lib.TwoArgFunction() {

            // Walks only the array part of the table. Nested tables become nested Vectors, and
            // every leaf becomes a string, numbers included.
            private Vector<Object> cvt(LuaValue arg) {
                LuaTable t = (LuaTable) arg;
                Vector<Object> v = new Vector<>();
                for (int i = 1; i <= t.length(); i++) {
                    if (t.get(i).istable()) {
                        v.add(cvt(t.get(i)));
                    }
                    else {
                        v.add(t.get(i).tojstring());
                    }
                }
                return v;
            }

            @Override
            public LuaValue call(LuaValue arg1,
                                 LuaValue arg2) {
                // arg1 gives the rows, as a table of row tables, and arg2 gives the column names.
                Vector<Object> v1 = cvt(arg1.checktable());
                Vector<Object> v2 = cvt(arg2.checktable());
                // The raw cast is needed because DefaultTableModel takes a Vector of row Vectors.
                // Cells are made read-only so the table cannot be edited from the UI.
                return CoerceJavaToLua.coerce(new DefaultTableModel((Vector) v1, v2) {
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                });
            }

        });
        _G.set("_1func", org.luaj.vm2.lib.jse.CoerceJavaToLua.coerce(new _1FCPScriptUtils(mainWnd)));
        // Makes "_1Func" refer to the same object as "_1func". It must run after the set above, or
        // the alias would be nil.
        _G.load("_1Func = _1func").call();
        // The second argument is the chunk name, so Lua error messages and tracebacks from this
        // load are labelled with this path.
        var chunk = _G.load("doResFile('/scripts/main.lua')", "/scripts/main.lua");
        chunk.call();
    }
}
