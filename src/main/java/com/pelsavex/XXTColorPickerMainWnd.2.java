package com.pelsavex;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBInsets;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

/**
 * Main picker window. It keeps two selection rectangles, AS and XC, each held in an Insets whose
 * right and bottom are inclusive image pixel indices, and it draws labels for the marked color
 * registers.
 */
public class XXTColorPickerMainWnd extends JFrame {

	public boolean ignoresNextMouseMove = false;
	private ZoomImagePanel zoomPanel = new ZoomImagePanel();
	private PosColor currentMousePos = new PosColor(0, 0, 0);
	private Vector<PosColor> extraColorRegisters = new Vector<>();
	private JSpinner[] spinnerAS = new JSpinner[4];
	private Insets insetsRectAS = JBInsets.create(new Insets(0, 0, 0, 0));
	private JSpinner[] spinnerXC = new JSpinner[4];
	private Insets insetsRectXC = JBInsets.create(new Insets(0, 0, 0, 0));
	private long lastMouseDownTime = 0L;
	private boolean isMouseDragged = false;
	private Globals theLuaState;
	private boolean isNeedShowASRectLine = false;
	private boolean isNeedShowXCRectLine = false;
	/**
	 * Drag positions are in image pixels. lastDragPoint at (0,0) means "no previous drag point
	 * yet".
	 */
	private final Point dragEndPoint = new Point(0, 0);
	private final Point lastDragPoint = new Point(0, 0);
	/**
	 * Indexed by register number minus one. Register 0 uses the last entry, index 9.
	 */
	private static final String[] MARK_SWITCHER_TEXT = {"\u2460", "\u2461", "\u2462", "\u2463", "\u2464", "\u2465",
			"\u2466", "\u2467", "\u2468", "\u3007"};
	private static final Font FONT_SANSSERIF_000_014 = JBFont.create(new Font("SansSerif", 0, 14));
	private static final Color COLOR_ZOOM_OUT_EDGE = new Color(1049705);
	private static final Color COLOR_AS_HANDLE_FILL = new Color(14901066);
	private static final Color COLOR_AS_HANDLE_STROKE = Color.WHITE;
	private static final Color COLOR_XC_HANDLE_FILL = new Color(1973790);
	private static final Color COLOR_XC_HANDLE_STROKE = new Color(16771899);

	private Point calcLabelPos(@NotNull PosColor pc, @NotNull String label, double widthScale, double heightScale, @NotNull FontMetrics fm) {
		// Center of the pixel in view coordinates. For example, pixel x=3 at scale 4 gives
		// (3.5*4)=14.
		int centerX = (int)Math.round((pc.getX() + 0.5) * widthScale);
		int centerY = (int)Math.round((pc.getY() + 0.5) * heightScale);
		int x = centerX;
		// The baseline is moved down by the ascent, so the top of the text starts at the pixel
		// center.
		int y = centerY + (int)fm.getAscent();
		return new Point(x, y);
	}

	//------------------------------ Coordinate Helpers (zoom-aware) ------------------------------

	@Nullable
	private Point toImagePoint(int viewX, int viewY, double widthScale, double heightScale) {
		// With no tab open there is no image, so callers must handle null.
		if(tabbedImageScrollPane.getTabCount() <= 0)
			return null;
		BufferedImage bi = tabbedImageScrollPane.getSelectedImageScroll().getBufferedImage();
		int ix = (int)Math.round(viewX / widthScale);
		int iy = (int)Math.round(viewY / heightScale);
		// The result is clamped to [0, size-1], so a point outside the image snaps to the nearest
		// edge pixel.
		ix = clamp(ix, 0, bi.getWidth() - 1);
		iy = clamp(iy, 0, bi.getHeight() - 1);
		return new Point(ix, iy);
	}

	@Nullable
	private Point toImagePoint(@NotNull MouseEvent e, double widthScale, double heightScale) {
		return toImagePoint(e.getX(), e.getY(), widthScale, heightScale);
	}

	//------------------------------ Redraw / Overlay ------------------------------

	private void redrawImagePanel(@Nullable Graphics g, double widthScale, double heightScale) {
		if(g == null) return;

		// Draw rectangles by current zoom
		if(isNeedShowASRectLine) {
			int sx = (int)Math.round(insetsRectAS.left  * widthScale);
			int sy = (int)Math.round(insetsRectAS.top   * heightScale);
			// right and bottom are inclusive, so +1 is needed to cover the last pixel. For
			// example, left=2, right=4 at scale 3 gives sx=6 and ex=15, which spans 3 pixels.
			int ex = (int)Math.round((insetsRectAS.right + 1) * widthScale);
			int ey = (int)Math.round((insetsRectAS.bottom + 1) * heightScale);
			_1FCPDrawTools.drawBox(g, sx, sy, ex, ey);
			// Handles are drawn only for a non-empty rectangle.
			if (insetsRectAS.right>=insetsRectAS.left && insetsRectAS.bottom>=insetsRectAS.top)
				drawResizeHandles(g, insetsRectAS, COLOR_AS_HANDLE_FILL, COLOR_AS_HANDLE_STROKE, widthScale, heightScale);
		}
		if(isNeedShowXCRectLine) {
			int sx = (int)Math.round(insetsRectXC.left  * widthScale);
			int sy = (int)Math.round(insetsRectXC.top   * heightScale);
			int ex = (int)Math.round((insetsRectXC.right + 1) * widthScale);
			int ey = (int)Math.round((insetsRectXC.bottom + 1) * heightScale);
			_1FCPDrawTools.drawBox(g, Color.BLACK, Color.YELLOW, sx, sy, ex, ey);
			if (insetsRectXC.right>=insetsRectXC.left && insetsRectXC.bottom>=insetsRectXC.top)
				drawResizeHandles(g, insetsRectXC, COLOR_XC_HANDLE_FILL, COLOR_XC_HANDLE_STROKE, widthScale, heightScale);
		}
		// Mark 10 switches all register labels on or off.
		if(isMarkSelected(10)) {
			double halfPixel = widthScale / 2;
			if(halfPixel < 1) halfPixel = 0;
			g.setFont(FONT_SANSSERIF_000_014);
			// 1) Marked color registers.
			for (int i = 0; i < 10; ++i) {
				if(isMarkSelected(i)) {
					PosColor p = readColorRegister(i);
					// A coordinate of -1 means the register is unset.
					if(p.getX() == -1 || p.getY() == -1) continue;
					PosColor pc = getColor(p.getX(), p.getY());
					if(pc == null || pc.getX() == -1 || pc.getY() == -1) continue;
					int cvidx;
					if(i == 0)
						cvidx = 9;
					else
						cvidx = i - 1;
					String s = "◤"+ MARK_SWITCHER_TEXT[cvidx];
					FontMetrics fm = g.getFontMetrics();
					Point lp = calcLabelPos(pc, s, widthScale, heightScale, fm);
					int x = lp.x;
					int y = lp.y;
					_1FCPDrawTools.drawString(g, s
							, new Color(pc.getHaloRGB())
							, new Color(pc.getRGB())
							, x, y);
				}
			}
			// 2) Extra color registers.
			for (int i = 11; i < extraColorRegisters.size()+11; ++i) {
				PosColor p = readColorRegister(i);
				if(p.getX() == -1 || p.getY() == -1) continue;
				PosColor pc = getColor(p.getX(), p.getY());
				if(pc == null || pc.getX() == -1 || pc.getY() == -1) continue;
				String s = "◤"+ i;
				FontMetrics fm = g.getFontMetrics();
				Point lp = calcLabelPos(pc, s, widthScale, heightScale, fm);
				int x = lp.x;
				int y = lp.y;
				_1FCPDrawTools.drawString(g, s
						, new Color(pc.getHaloRGB())
						, new Color(pc.getRGB())
						, x, y);
			}
		}
	}
	/**
	 * The spinners hold left, top, right, bottom in image pixels. For example, a start of (10,10)
	 * dragged to (4,20) gives 4, 10, 10, 20.
	 */
	private void fixRectSpinners(JSpinner[] spinners, int oldX, int oldY, int newX, int newY) {
		// Orders the corners so that the first one is the top-left one,
		// and keeps the rectangle inside the image.
		dragEndPoint.move(newX, newY);
		int ex  = dragEndPoint.x, ey = dragEndPoint.y;
		_1FCPScrollImagePanel imageScroll = (_1FCPScrollImagePanel)tabbedImageScrollPane.getSelectedComponent();
		BufferedImage bi = imageScroll.getBufferedImage();
		// Only the end point is clamped to the maximum. The start point is clamped to 0 below,
		// after ordering.
		if(ex >= bi.getWidth())  ex = bi.getWidth() - 1;
		if(ey >= bi.getHeight()) ey = bi.getHeight() - 1;
		int x0, x1, y0, y1;
		if (ex < oldX) { x0 = ex; x1 = oldX; }
		else           { x0 = oldX; x1 = ex; }
		if (ey < oldY) { y0 = ey; y1 = oldY; }
		else           { y0 = oldY; y1 = ey; }
		if (x0 < 0) x0 = 0;
		if (y0 < 0) y0 = 0;
		spinners[ 0 ].setValue(x0);
		spinners[ 1 ].setValue(y0);
		spinners[ 2 ].setValue(x1);
		spinners[ 3 ].setValue(y1);
	}
	/**
	 * On the first call after a reset, this only records the point. After that it shifts all four
	 * spinners by the delta from the previous event.
	 */
	private void moveRectSpinners(JSpinner[] spinners, int oldX, int oldY, int newX, int newY) {
		// Moves the rectangle by the drag delta, only while it stays inside the image.
		_1FCPScrollImagePanel imageScroll = (_1FCPScrollImagePanel)tabbedImageScrollPane.getSelectedComponent();
		BufferedImage bi = imageScroll.getBufferedImage();
		if(lastDragPoint.x == 0 && lastDragPoint.y == 0) {
			lastDragPoint.x = newX;
			lastDragPoint.y = newY;
		}
		else {
			int x0, x1, y0, y1;
			x0 = (Integer)spinners[0].getValue();
			y0 = (Integer)spinners[1].getValue();
			x1 = (Integer)spinners[2].getValue();
			y1 = (Integer)spinners[3].getValue();
			int x, y;
			x = newX - lastDragPoint.x;
			y = newY - lastDragPoint.y;
			x0 += x;
			x1 += x;
			y0 += y;
			y1 += y;
			// A move that would leave the image is dropped as a whole. lastDragPoint still
			// advances, so the rejected delta is not applied later. For example, a rect at x 0..9
			// dragged by -2 stays put.
			boolean isRectInImage = x0 >= 0 && x1 < bi.getWidth() && y0 >= 0 && y1 < bi.getHeight();
			if(isRectInImage) {
				spinners[0].setValue(x0);
				spinners[1].setValue(y0);
				spinners[2].setValue(x1);
				spinners[3].setValue(y1);
			}
			lastDragPoint.x = newX;
			lastDragPoint.y = newY;
		}
	}
	private void notOnlyLeftMouseDragged(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		isMouseDragged = true;
		Point startImg = toImagePoint(dragStart.x, dragStart.y, widthScale, heightScale);
		Point curImg   = toImagePoint(e, widthScale, heightScale);
		if (startImg==null || curImg==null) return;
		int sx = startImg.x;
		int sy = startImg.y;
		// Left drag with Shift sets AS, and with Ctrl or Alt sets XC. Shift together with Ctrl or
		// Alt sets both. A plain left drag changes nothing here.
		if (SwingUtilities.isLeftMouseButton(e)) {
			if (e.isShiftDown() || e.isAltDown() || e.isControlDown()) {
				if (e.isShiftDown()) {
					fixRectSpinners(spinnerAS,sx, sy, curImg.x,curImg.y);
					isNeedShowASRectLine = true;
					repaint();
				}
				if (e.isAltDown() || e.isControlDown()) {
					fixRectSpinners(spinnerXC,sx, sy, curImg.x, curImg.y);
					isNeedShowXCRectLine = true;
					repaint();
				}
			}
		} else if (SwingUtilities.isRightMouseButton(e)) {
			// Right drag moves AS unless only Ctrl or Alt is held, in which case it moves XC.
			if (!e.isShiftDown() && !e.isAltDown() && !e.isControlDown()) {
				moveRectSpinners(spinnerAS,sx, sy, curImg.x, curImg.y);
			} else {
				if (e.isShiftDown()) {
					moveRectSpinners(spinnerAS,sx, sy, curImg.x, curImg.y);
				} 
				else if(e.isAltDown() || e.isControlDown()) {
					moveRectSpinners(spinnerXC,sx, sy, curImg.x, curImg.y);
				}
			} 
			repaint();
		}
	}
	private void onlyLeftMouseDragged(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		isMouseDragged = true;
	}
	private void mousePressed(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		Point px = toImagePoint(e, widthScale, heightScale);
		// Stored in tenths of a second.
		lastMouseDownTime = System.currentTimeMillis()/100;
		isMouseDragged = false;
		// Drag deltas in moveRectSpinners are measured from the pressed pixel.
		if (px != null) lastDragPoint.move(px.x, px.y);
		startResizeIfNeed(e, widthScale, heightScale);
	}
	private BufferedImage boardImage = null;
	private void cropAndDrawZoomRect(BufferedImage bi, int x, int y) {
		// A 23x23 window centered on (x,y), with 11 pixels on each side.
		final int side_len = 23;
		int width   = bi.getWidth  ();
		int height  = bi.getHeight ();
		int xs = x - 11;
		int ys = y - 11;
		if(x <= 11 || y <= 11 || x >= width-11 || y >= height-11 ) {
			// Near the image border: pad the missing part with the edge color.
			int xp = 0, yp = 0;
			// For example, x=5 gives xp=-6, so a 17-wide slice from column 0 is drawn at left=6.
			// The first 6 columns keep the edge color.
			if( x <= 11 ) { xp = x - 11; xs = 0; }
			if( y <= 11 ) { yp = y - 11; ys = 0; }
			// For example, width=100 and x=95 give xp=-7, a 16-wide slice covering columns 84..99.
			if( x >= width -11 -1 ) { xp = width -11 -1-x;  }
			if( y >= height-11 -1 ) { yp = height-11 -1-y; }
			int left = 0, top = 0;
			if( xs == 0 ) left = -xp;
			if( ys == 0 ) top  = -yp;
			BufferedImage subimg = bi.getSubimage(xs, ys,side_len+xp, side_len+yp);
			// The buffer is allocated once and refilled on each padded frame, so zoomPanel
			// receives the same image object each time.
			if(boardImage == null) {
				boardImage = new BufferedImage(side_len, side_len, BufferedImage.TYPE_INT_RGB);
			}
			Graphics gg = boardImage.getGraphics();
			gg.setColor(COLOR_ZOOM_OUT_EDGE);
			gg.fillRect(0, 0, side_len, side_len);
			gg.drawImage(subimg, left, top, null);
			zoomPanel.setPicture(boardImage);
		}
		else {
			zoomPanel.setPicture(bi.getSubimage(xs, ys, side_len, side_len));
		}
		zoomPanel.repaint();
	}

	public void onMouseTrack(@NotNull MouseEvent e, @Nullable PosColor apx) {
		var imageScroll = tabbedImageScrollPane.getSelectedImageScroll();
		imageScroll.getImageView().requestFocusInWindow ();
		int x = e.getX();
		int y = e.getY();

		PosColor px;
		if(apx != null)
			px = apx;
		else
			px = getPixel(x, y);
		// This is a reference check, so passing currentMousePos itself skips the update.
		if( px != null && px != currentMousePos) {
			currentMousePos.setXYRGB(px.getX(), px.getY(), px.getRGB());
			try {
				Globals _G = theLuaState;
				LuaValue onMouseTrack = _G.get("package").get("1func").get("callbacks").get("onMouseTrack");
				if(onMouseTrack == null)
					dialogErr("No such function 'onMouseTrack'.");
				else
					onMouseTrack.call(CoerceJavaToLua.coerce(e));
			} catch (Exception ee) {
				ee.printStackTrace();
				dialogErr("package['1func'].callbacks.onMouseTrack error.\n" + ee.getLocalizedMessage());
			}
			// This runs even when the Lua callback failed, so the zoom view still follows the
			// mouse.
			cropAndDrawZoomRect(imageScroll.getBufferedImage(), px.getX(), px.getY());
		}
	}

	private void mouseMoved(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		// The cursor is updated even for a move event that is skipped.
		updateResizeCursor(e, widthScale, heightScale);
		if(ignoresNextMouseMove) {
			// Skip a single move event when requested.
			ignoresNextMouseMove = false;
		}
		else {
			onMouseTrack(e, null);
		}
	}

	private void mouseEntered(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
	}

	private void mouseClicked(@NotNull MouseEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
	}

	private void mouseWheelMoved(@NotNull MouseWheelEvent e, @NotNull Point dragStart, double widthScale, double heightScale) {
		if (tabbedImageScrollPane.getTabCount()<=0) return;
		tabbedImageScrollPane.getSelectedImageScroll().zoomByWheel(e);
		// After zooming, repaint the overlays.
		tabbedImageScrollPane.getParent().repaint();
		refreshImageStatusRightTips();
	}

	//------------------------------ Resize Handles & Cursor (per-rectangle) ------------------------------

	private enum RectTarget { NONE, AS, XC }
	private enum ResizeHandle { NONE, N, S, E, W, NE, NW, SE, SW }

	/**
	 * Same modifier rule that updateResizeCursor uses to choose the XC rectangle.
	 */
	private boolean isOnlyControlOrAltDown(@NotNull MouseEvent e) {
		// Shift must not be held.
		return !e.isShiftDown() && (e.isControlDown() || e.isAltDown());
	}

	private boolean isRectVisible(@NotNull RectTarget target) {
		Insets rect = (target == RectTarget.AS) ? insetsRectAS : insetsRectXC;
		boolean vis = (target == RectTarget.AS) ? isNeedShowASRectLine : isNeedShowXCRectLine;
		// A rectangle counts as visible only when its flag is set and it is non-empty.
		return vis && rect.right >= rect.left && rect.bottom >= rect.top;
	}

	private ResizeHandle hitTestHandle(int viewX, int viewY, double widthScale, double heightScale, @NotNull Insets rect) {
		int left  = (int)Math.round(rect.left  * widthScale);
		int top   = (int)Math.round(rect.top   * heightScale);
		int right = (int)Math.round((rect.right  + 1) * widthScale);
		int bottom= (int)Math.round((rect.bottom + 1) * heightScale);
		int cx    = (left + right)/2;
		int cy    = (top  + bottom)/2;
		// The tolerance is in view pixels, so it does not change with zoom.
		final int hs = 9;
		// Corners first (priority)
		if (Math.abs(viewX - left )  <= hs && Math.abs(viewY - top )  <= hs) return ResizeHandle.NW;
		if (Math.abs(viewX - right)  <= hs && Math.abs(viewY - top )  <= hs) return ResizeHandle.NE;
		if (Math.abs(viewX - left )  <= hs && Math.abs(viewY - bottom)  <= hs) return ResizeHandle.SW;
		if (Math.abs(viewX - right)  <= hs && Math.abs(viewY - bottom)  <= hs) return ResizeHandle.SE;
		// Edge centers
		if (Math.abs(viewX - cx)    <= hs && Math.abs(viewY - top )  <= hs) return ResizeHandle.N;
		if (Math.abs(viewX - cx)    <= hs && Math.abs(viewY - bottom)  <= hs) return ResizeHandle.S;
		if (Math.abs(viewX - left )  <= hs && Math.abs(viewY - cy)    <= hs) return ResizeHandle.W;
		if (Math.abs(viewX - right)  <= hs && Math.abs(viewY - cy)    <= hs) return ResizeHandle.E;
		return ResizeHandle.NONE;
	}

	private Cursor cursorForHandle(@NotNull ResizeHandle h) {
		switch (h) {
			case NW: return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			case NE: return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			case SW: return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			case SE: return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			case N : return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			case S : return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			case W : return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			case E : return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			default: return Cursor.getDefaultCursor();
		}
	}

	private void drawResizeHandles(@NotNull Graphics g, @NotNull Insets rect,
	                               @NotNull Color fill, @NotNull Color stroke,
	                               double widthScale, double heightScale) {
		int left  = (int)Math.round(rect.left  * widthScale);
		int top   = (int)Math.round(rect.top   * heightScale);
		int right = (int)Math.round((rect.right  + 1) * widthScale);
		int bottom= (int)Math.round((rect.bottom + 1) * heightScale);
		int cx    = (left + right)/2;
		int cy    = (top  + bottom)/2;
		int half  = 5;
		// Order is the four corners, then N, S, W, E. Each square is 10x10, centered on its point.
		int[] xs  = new int[]{ left, right, left, right, cx, cx, left, right };
		int[] ys  = new int[]{ top,  top, bottom, bottom, top, bottom, cy, cy };
		// All fills are drawn before any outline, so an overlapping neighbor's fill cannot cover
		// an outline.
		g.setColor(fill);
		for (int i=0;i<xs.length;i++) {
			int x0 = xs[i]-half, y0 = ys[i]-half;
			g.fillRect(x0, y0, 10, 10);
		}
		g.setColor(stroke);
		for (int i=0;i<xs.length;i++) {
			int x0 = xs[i]-half, y0 = ys[i]-half;
			g.drawRect(x0, y0, 10, 10);
		}
	}

	private boolean updateResizeCursor(@NotNull MouseEvent e, double widthScale, double heightScale) {
		ResizeHandle h = ResizeHandle.NONE;
		// No modifier targets AS, and Ctrl or Alt without Shift targets XC. Shift always leaves
		// the default cursor.
		if (!e.isShiftDown() && !e.isControlDown() && !e.isAltDown()) {
			if (isRectVisible(RectTarget.AS))
				h = hitTestHandle(e.getX(), e.getY(), widthScale, heightScale, insetsRectAS);
		} else if ((e.isControlDown() || e.isAltDown()) && !e.isShiftDown()) {
			if (isRectVisible(RectTarget.XC))
				h = hitTestHandle(e.getX(), e.getY(), widthScale, heightScale, insetsRectXC);
		}
		e.getComponent().setCursor(cursorForHandle(h));
		// Returns true when the mouse is over a handle of the targeted rectangle.
		return h != ResizeHandle.NONE;
	}

}
