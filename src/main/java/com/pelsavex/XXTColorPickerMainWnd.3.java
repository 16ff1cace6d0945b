package com.pelsavex;

import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class XXTColorPickerMainWnd extends JFrame {
    // UI 组件
    private JLabel imageStatusLeftTips = new JLabel();
    private PosColor currentMousePos = new PosColor(0, 0, 0);
    private JTextArea zoomInfoTextArea = new JTextArea();
    /**
     * Slots 0-8 back registers 1-9. Slot 9 backs register 0 (and also 10).
     */
    private PosColor[] colorRegisters = new PosColor[10];            // 10个颜色寄存器，分别对应数字0-9
    private JTable resultsTable;
    private JTable extraPosColorsTable; // 额外颜色寄存器表格
    private Vector<PosColor> extraColorRegisters = new Vector<>();
    private Vector<String> extraColorRegistersString = new Vector<>();   // 额外颜色寄存器的文本
    private JSpinner[] spinnerAS = new JSpinner[4];   //Point A S
    private Insets insetsRectAS = JBInsets.create(new Insets(0, 0, 0, 0));
    private JSpinner[] spinnerXC = new JSpinner[4];   //Point X C
    private Insets insetsRectXC = JBInsets.create(new Insets(0, 0, 0, 0));
    /*
     * 拖动/缩放状态
     */
    private enum RectTarget {NONE, AS, XC}
    private enum ResizeHandle {NONE, N, S, E, W, NE, NW, SE, SW}

    private RectTarget activeResizeTarget = RectTarget.NONE;
    private ResizeHandle activeResizeHandle = ResizeHandle.NONE;
    private Insets activeResizeStartInsets = new Insets(0, 0, 0, 0); // top=Y,left=X,bottom=Y2,right=X2
    private Point activeResizeStartPoint = new Point(0, 0);
    private long lastMouseDownTime = 0;
    private boolean isMouseDragged = false;
    private Globals  theLuaState;
    private boolean isNeedShowASRectLine = false;
    private boolean isNeedShowXCRectLine = false;

    // 缩放面板常量
    private static final int ZOOM_CELL_SIZE = JBUI.scale(11);
    /**
     * The zoom view is 23 cells square: 11 on each side of the centre cell. At scale 1 that is 23
     * * 11 = 253 px, with a half side of 126.
     */
    private static final int ZOOM_SIDE_LEN = ZOOM_CELL_SIZE * 11 * 2 + ZOOM_CELL_SIZE;
    private static final int ZOOM_HALF_SIDE_LEN = ZOOM_SIDE_LEN / 2;
    /**
     * Cell-boundary offsets around the centre cell. At scale 1, 11 and 12 cells (121, 132) are the
     * centre cell's edges. 10 and 13 cells (110, 143) let the outline lines stick out one cell on
     * each side.
     */
    private static final int ZIHSPIX____X_ZCS = 11 * ZOOM_CELL_SIZE;
    private static final int ZIHSPIX_M1_X_ZCS = 10 * ZOOM_CELL_SIZE;
    private static final int ZIHSPIX_P1_X_ZCS = 12 * ZOOM_CELL_SIZE;
    private static final int ZIHSPIX_P2_X_ZCS = 13 * ZOOM_CELL_SIZE;
    /**
     * The crosshair spans 3 scaled pixels either side of the middle. At scale 1 that is 123 to
     * 130.
     */
    private static final int CROSS_START_POS = ZOOM_SIDE_LEN / 2 - JBUI.scale(3);
    private static final int CROSS_END_POS = ZOOM_SIDE_LEN - (ZOOM_SIDE_LEN / 2 - JBUI.scale(3));

    /**
     * Shared by all windows. The value "dark" switches the zoom grid and outline colours.
     */
    public static String lafColor = "system";

    /** 尝试在当前位置开始缩放（若命中任一矩形的手柄）。*/
    private void startResizeIfNeed(@NotNull MouseEvent e, double widthScale, double heightScale) {
        // Reset first so a press that misses every handle cannot leave an earlier resize active.
        // Shift presses never start a resize, which leaves Shift free for the clear gesture on
        // release.
        activeResizeTarget = RectTarget.NONE;
        activeResizeHandle = ResizeHandle.NONE;
        if (!SwingUtilities.isLeftMouseButton(e) || e.isShiftDown()) return;
        // 先试 AS（非Ctrl/Alt按下时），再试 XC（Ctrl/Alt按下时）
        if (!(e.isControlDown() || e.isAltDown()) && isRectVisible(RectTarget.AS)) {
            var h = hitTestHandle(e.getX(), e.getY(), widthScale, heightScale, insetsRectAS);
            if (h != ResizeHandle.NONE) {
                activeResizeTarget = RectTarget.AS;
                activeResizeHandle = h;
            }
        } else if ((e.isControlDown() || e.isAltDown()) && isRectVisible(RectTarget.XC)) {
            var h = hitTestHandle(e.getX(), e.getY(), widthScale, heightScale, insetsRectXC);
            if (h != ResizeHandle.NONE) {
                activeResizeTarget = RectTarget.XC;
                activeResizeHandle = h;
            }
        }
        if (activeResizeTarget != RectTarget.NONE) {
            // 记录本次缩放初始状态（左上与右下）
            var src = (activeResizeTarget == RectTarget.AS ? insetsRectAS : insetsRectXC);
            // Copy the rectangle so every drag step starts from the press-time edges.
            // applyResizedRect rewrites the live Insets in place, so without the copy the edges
            // would drift step after step.
            activeResizeStartInsets = new Insets(src.top, src.left, src.bottom, src.right);
            var p = toImagePoint(e, widthScale, heightScale);
            if (p != null) activeResizeStartPoint.setLocation(p);
            isMouseDragged = true;
        }
    }

    /** 将缩放后的矩形坐标写回并同步到Spinner。*/
    private void applyResizedRect(@NotNull RectTarget target, int left, int top, int right, int bottom) {
        _1FCPScrollImagePanel imageScroll = tabbedImageScrollPane.getSelectedImageScroll();
        var bi = imageScroll.getBufferedImage();
        // Clamp each edge to the last valid pixel, for example 0..1919 for a 1920-wide image, then
        // order the edges so x1 <= x2 and y1 <= y2.
        left = clamp(left, 0, bi.getWidth() - 1);
        right = clamp(right, 0, bi.getWidth() - 1);
        top = clamp(top, 0, bi.getHeight() - 1);
        bottom = clamp(bottom, 0, bi.getHeight() - 1);
        int sx = Math.min(left, right);
        int ex = Math.max(left, right);
        int sy = Math.min(top, bottom);
        int ey = Math.max(top, bottom);
        var dst = (target == RectTarget.AS ? insetsRectAS : insetsRectXC);
        // Insets hold the rectangle as top=y1, left=x1, bottom=y2, right=x2. The spinners use the
        // order x1, y1, x2, y2.
        dst.set(sy, sx, ey, ex);
        var spinners = (target == RectTarget.AS ? spinnerAS : spinnerXC);
        spinners[0].setValue(sx); // x1
        spinners[1].setValue(sy); // y1
        spinners[2].setValue(ex); // x2
        spinners[3].setValue(ey); // y2
        if (target == RectTarget.AS) {
            isNeedShowASRectLine = true;
        } else {
            isNeedShowXCRectLine = true;
        }
        imageScroll.getImageView().repaint();
    }

    /** 以当前鼠标位置作为角点，按手柄类型决定应更新哪条边。*/
    private void performResize(@NotNull MouseEvent e, double widthScale, double heightScale) {
        if (activeResizeTarget == RectTarget.NONE || activeResizeHandle == ResizeHandle.NONE) return;
        var p = toImagePoint(e, widthScale, heightScale);
        if (p == null) return;
        int left = activeResizeStartInsets.left;
        int top = activeResizeStartInsets.top;
        int right = activeResizeStartInsets.right;
        int bottom = activeResizeStartInsets.bottom;
        // Only the edges that belong to the handle move. Dragging past the opposite edge is
        // allowed because applyResizedRect reorders the edges. For example, left=50, right=100
        // with the W handle dragged to x=130 gives x1=100, x2=130.
        switch (activeResizeHandle) {
            case NW -> {
                left = p.x;
                top = p.y;
                break;
            }
            case NE -> {
                right = p.x;
                top = p.y;
                break;
            }
            case SW -> {
                left = p.x;
                bottom = p.y;
                break;
            }
            case SE -> {
                right = p.x;
                bottom = p.y;
                break;
            }
            case N -> {
                top = p.y;
                break;
            }
            case S -> {
                bottom = p.y;
                break;
            }
            case W -> {
                left = p.x;
                break;
            }
            case E -> {
                right = p.x;
                break;
            }
            default -> { /* no-op */ }
        }
        applyResizedRect(activeResizeTarget, left, top, right, bottom);
        isMouseDragged = true;
    }

    /**
     * 供监听安装类调用的核心拖动接口：优先处理记录式拖动缩放。
     * 未处于拖动缩放时返回false，由外部继续其默认逻辑（如绘制框选）。
     */
    public boolean interceptLeftMouseDrag(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
        // Returns true when the drag was used for resizing, so the caller skips its own handling.
        // The dragStart argument is not used here.
        if (activeResizeTarget != RectTarget.NONE) {
            performResize(e, widthScale, heightScale);
            return true;
        }
        return false;
    }

    private void mouseReleased(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
        int sx = (int) dragStart.getX();
        int sy = (int) dragStart.getY();
        var startImg = toImagePoint((int) sx, (int) sy, widthScale, heightScale);
        var endImg = toImagePoint(e, widthScale, heightScale);
        // 结束缩放状态
        if (activeResizeTarget != RectTarget.NONE) {
            activeResizeTarget = RectTarget.NONE;
            activeResizeHandle = ResizeHandle.NONE;
        }

        if (SwingUtilities.isLeftMouseButton(e)) {
            // A Shift click that starts and ends on the same image pixel clears the A/S rectangle.
            // With Ctrl or Alt and no Shift, it clears the X/C rectangle instead. Either case
            // returns before the Lua click callback.
            if (e.isShiftDown() && !e.isControlDown() && !e.isAltDown() && (startImg != null) && (endImg != null) && startImg.equals(endImg)) {
                isNeedShowASRectLine = false;
                insetsRectAS.set(0, 0, 0, 0);
                spinnerAS[0].setValue(0);
                spinnerAS[1].setValue(0);
                spinnerAS[2].setValue(0);
                spinnerAS[3].setValue(0);
                repaint();
                return;
            }
            if (!e.isShiftDown() && (e.isControlDown() || e.isAltDown()) && (startImg != null) && (endImg != null) && startImg.equals(endImg)) {
                isNeedShowXCRectLine = false;
                insetsRectXC.set(0, 0, 0, 0);
                spinnerXC[0].setValue(0);
                spinnerXC[1].setValue(0);
                spinnerXC[2].setValue(0);
                spinnerXC[3].setValue(0);
                repaint();
                return;
            }
        }
        // 尝试调用onMouseClicked
        var nowTime = System.currentTimeMillis() / 100;
        if (!isMouseDragged) {
            if (nowTime - lastMouseDownTime < 3) {
                if (sx == e.getX() && sy == e.getY()) {
                    try {
                        // The handler is looked up again on each click, so the script may replace
                        // package['1func'].callbacks.onMouseClicked at any time.
                        LuaValue g = theLuaState.get("package").get("1func").get("callbacks").get("onMouseClicked");
                        if (g == null) {
                            dialogErr("No such function 'onMouseClicked'.");
                        } else {
                            g.call(CoerceJavaToLua.coerce(e));
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        dialogErr("package['1func'].callbacks.onMouseClicked error.\n" + ee.getLocalizedMessage());
                    }
                }
            }
        }
    }

    private void mouseExited(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
    }

    private void keyTyped(@NotNull KeyEvent e, double widthScale, double heightScale) {

    }

    private void keyPressed(@NotNull KeyEvent e, double widthScale, double heightScale) {
        try {
            LuaValue g = theLuaState.get("package").get("1func").get("callbacks").get("onKeyPressed");
            if (g == null) {
                dialogErr("No such function 'onKeyPressed'.");
            } else {
                // The Lua handler also receives whether the platform is macOS. Errors from the
                // handler are reported in a dialog and do not propagate.
                g.call(CoerceJavaToLua.coerce(e), CoerceJavaToLua.coerce(isMac));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onKeyPressed error.\n" + ee.getLocalizedMessage());
        }

        if (tabbedImageScrollPane.getTabCount() > 0) {
            tabbedImageScrollPane.getSelectedImageScroll().getImageView().repaint();
        }
    }

    private void keyReleased(@NotNull KeyEvent e, double widthScale, double heightScale) {
        try {
            LuaValue g = theLuaState.get("package").get("1func").get("callbacks").get("onKeyReleased");
            if (g == null) {
                dialogErr("No such function 'onKeyReleased'.");
            } else {
                g.call(CoerceJavaToLua.coerce(e));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            dialogErr("package['1func'].callbacks.onKeyReleased error.\n" + ee.getLocalizedMessage());
        }
    }

    private class ZoomImagePanel extends JPanel {
        private BufferedImage bi;
        private boolean hasImage;
        private boolean isGridOn = false;

        public void setPicture(BufferedImage bi) {
            this.bi = bi;
            this.hasImage = true;
        }

        public ZoomImagePanel() {
            super();
            hasImage = false;
        }

        public boolean isGridOn() {
            return isGridOn;
        }

        public void setGridOn(boolean gridOn) {
            isGridOn = gridOn;
        }

        private void drawGrid(Graphics g) {
            // Draws lines 1..23; the 23rd lies on the far edge. The grid is laid out for a
            // ZOOM_SIDE_LEN square panel, while the image is stretched to the actual panel size.
            for (int i = 1; i <= 23; i++) {
                g.drawLine(0, i * ZOOM_CELL_SIZE, ZOOM_SIDE_LEN, i * ZOOM_CELL_SIZE);
                g.drawLine(i * ZOOM_CELL_SIZE, 0, i * ZOOM_CELL_SIZE, ZOOM_SIDE_LEN);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (hasImage) {
                g.drawImage(bi, 0, 0, getWidth(), getHeight(), this);
                if (isGridOn) {
                    if ("dark".equals(lafColor)) {
                        g.setColor(new Color(45, 48, 52));
                    } else {
                        g.setColor(Color.LIGHT_GRAY);
                    }
                    drawGrid(g);
                }

                PosColor p = currentMousePos;
                // The crosshair uses the halo colour of the pixel under the mouse so it stays
                // visible against that pixel.
                g.setColor(new Color(p.getHaloRGB()));
                g.drawLine(CROSS_START_POS, ZOOM_HALF_SIDE_LEN, CROSS_END_POS, ZOOM_HALF_SIDE_LEN);
                g.drawLine(ZOOM_HALF_SIDE_LEN, CROSS_START_POS, ZOOM_HALF_SIDE_LEN, CROSS_END_POS);

                if ("dark".equals(lafColor)) {
                    g.setColor(Color.LIGHT_GRAY);
                } else {
                    g.setColor(new Color(75, 78, 82));
                }
                g.drawLine(ZIHSPIX____X_ZCS, ZIHSPIX_M1_X_ZCS, ZIHSPIX____X_ZCS, ZIHSPIX_P2_X_ZCS);
                g.drawLine(ZIHSPIX_P1_X_ZCS, ZIHSPIX_M1_X_ZCS, ZIHSPIX_P1_X_ZCS, ZIHSPIX_P2_X_ZCS);
                g.drawLine(ZIHSPIX_M1_X_ZCS, ZIHSPIX____X_ZCS, ZIHSPIX_P2_X_ZCS, ZIHSPIX____X_ZCS);
                g.drawLine(ZIHSPIX_M1_X_ZCS, ZIHSPIX_P1_X_ZCS, ZIHSPIX_P2_X_ZCS, ZIHSPIX_P1_X_ZCS);
            }
        }
    }


    public void imageTurnLeft() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            tabbedImageScrollPane.getSelectedImageScroll().imageTurnLeft();
        }
    }

    public void imageTurnRight() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            tabbedImageScrollPane.getSelectedImageScroll().imageTurnRight();
        }
    }

    /**
     * 获取当前图片视图在屏幕上的坐标原点
     */
    public @Nullable Point getImagePanelOffset() {
        // Screen position of the current image view, or null when no tab is open.
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getImageView().getLocationOnScreen();
        } else {
            return null;
        }
    }

    /**
     * 获取当前图片指定点的颜色，无图片时返回null
     */
    public @Nullable PosColor getColor(int x, int y) {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getColor(x, y);
        } else {
            return null;
        }
    }

    public @Nullable PosColor getPixel(int x, int y) {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getPixel(x, y);
        } else {
            return null;
        }
    }

    public void setImageScale(double scale) {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            tabbedImageScrollPane.getSelectedImageScroll().setImageScale(scale);
        }
    }

    /**
     * 0 means no image is open. It is not a real scale, so callers must not divide by it.
     */
    public double getImageScale() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getImageScale();
        } else {
            return 0;
        }
    }

    public double getImageWidthScale() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getWidthScale();
        } else {
            return 0;
        }
    }

    public double getImageHeightScale() {
        if (tabbedImageScrollPane.getTabCount() > 0) {
            return tabbedImageScrollPane.getSelectedImageScroll().getHeightScale();
        } else {
            return 0;
        }
    }

    public PosColor getCurrentMousePos() {
        return currentMousePos;
    }

    public JTable getResultsTable() {
        return resultsTable;
    }

    public JTable getExtraPosColorsTable() {
        return extraPosColorsTable;
    }

    public void setImageStatusTips(String tips) {
        imageStatusLeftTips.setText(tips);
    }

    public void setZoomInfoText(String info) {
        zoomInfoTextArea.setText(info);
    }


    public void setPosAXY(int x, int y) {
        spinnerAS[0].setValue(x);
        spinnerAS[1].setValue(y);
    }

    public void setPosSXY(int x, int y) {
        spinnerAS[2].setValue(x);
        spinnerAS[3].setValue(y);
    }


    private PosColor posColorA = new PosColor(0, 0, 0);
    private PosColor posColorS = new PosColor(0, 0, 0);
    private PosColor posColorX = new PosColor(0, 0, 0);
    private PosColor posColorC = new PosColor(0, 0, 0);
    private static boolean isSupportMetalLookFeel;
    private static boolean isMac;
    public static String[] runArgs;

    public PosColor getPosA() {
        // Returns the same shared PosColor on every call, refilled from the current rectangle with
        // rgb 0. A caller that keeps it will see later changes.
        posColorA.setXYRGB(insetsRectAS.left, insetsRectAS.top, 0);
        return posColorA;
    }

    public PosColor getPosS() {
        posColorS.setXYRGB(insetsRectAS.right, insetsRectAS.bottom, 0);
        return posColorS;
    }

    public void setPosXXY(int x, int y) {
        spinnerXC[0].setValue(x);
        spinnerXC[1].setValue(y);
    }

    public void setPosCXY(int x, int y) {
        spinnerXC[2].setValue(x);
        spinnerXC[3].setValue(y);
    }

    public PosColor getPosX() {
        posColorX.setXYRGB(insetsRectXC.left, insetsRectXC.top, 0);
        return posColorX;
    }

    public PosColor getPosC() {
        posColorC.setXYRGB(insetsRectXC.right, insetsRectXC.bottom, 0);
        return posColorC;
    }

    /**
     * Index 0 and 10 both address the last slot, 1-9 address slots 0-8, and 11 and above address
     * the extra registers from position 0. Any other index, or an extra index past the end, yields
     * a fresh PosColor(-1, -1, -1) instead of throwing.
     */
    public PosColor readColorRegister(int idx) {
        if ((idx == 0) || (idx == 10)) {
            return colorRegisters[9];
        } else if (idx > 0 && idx < 10) {
            return colorRegisters[idx - 1];
        } else if (idx >= 11) {
            idx -= 11;
            if (idx < extraColorRegisters.size()) {
                return extraColorRegisters.get(idx);
            }
        }
        return new PosColor(-1, -1, -1);
    }

    public int getExtraColorRegistersCount() {
        return extraColorRegisters.size();
    }

    public void clearAllExtraColorRegisters() {
        extraColorRegisters.clear();
        extraColorRegistersString.clear();
        refreshExtraPosColorsTable(extraPosColorsTable);
    }

    public void setExtraPosColorsRegisterText(int idx, String text) {
        // An index past the end appends the text at the next free position rather than at idx.
        if (extraColorRegistersString.size() > idx) {
            extraColorRegistersString.set(idx, text);
        } else {
            extraColorRegistersString.add(text);
        }
    }

    public String getExtraPosColorsRegisterText(int idx) {
        // Returns null when idx is beyond the stored extra registers.
        if (idx < extraColorRegisters.size()) {
            return extraColorRegistersString.get(idx);
        } else {
            return null;
        }
    }

    public void writeColorRegister(int idx, int x, int y, int rgb) {
        if ((idx == 0) || (idx == 10)) {
            colorRegisters[9].setXYRGB(x, y, rgb);
        } else if (idx > 0 && idx < 10) {
            colorRegisters[idx - 1].setXYRGB(x, y, rgb);
        } else if (idx >= 11) {
            idx -= 11;
            // The triple (-1, -1, -1) deletes the extra register, shifting later entries down one
            // index. The text list is not touched here.
            if (x == -1 && y == -1 && rgb == -1) {
                if (extraColorRegisters.size() > idx) {
                    extraColorRegisters.remove(idx);
                }
            } else {
                if (extraColorRegisters.size() > idx) {
                    extraColorRegisters.set(idx, new PosColor(x, y, rgb));
                } else {
                    // An index past the end appends at the next free position, not at the
                    // requested one. For example, index 15 (extra 4) with two extras stored lands
                    // at extra 2, read back as index 13.
                    extraColorRegisters.add(new PosColor(x, y, rgb));
                }
            }

            refreshExtraPosColorsTable(extraPosColorsTable);
        }
    }

}
