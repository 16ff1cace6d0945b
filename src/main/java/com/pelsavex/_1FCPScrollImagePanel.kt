/*
 * Shows a BufferedImage in a scroll pane, surrounded by padding edges, and lets a plain left drag
 * pan it and zoom keep a chosen point fixed. The constructor wraps the image in an anonymous
 * _1FCPImagePanel whose redraw goes to redrawImagePanel. It puts that panel's edge view in the
 * viewport and forwards each mouse and key event on the image view to abstract hooks, with the
 * shared drag start point and the current width and height scales. Every scale change passes
 * through applyScale, which clamps to 0.1–20 and then calls recalcPadding to resize the edges.
 * Final positions go through setViewportPosition, which clamps them to the scrollable range.
 */
package com.pelsavex

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.InputStream
import javax.imageio.ImageIO
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.SwingUtilities
import kotlin.math.pow

abstract class _1FCPScrollImagePanel : JScrollPane {
    /**
     * Holds the image, its scale and its edge sizes, and most getters below delegate straight to
     * it.
     */
    private val imagePanel: _1FCPImagePanel
    private val imageEdgeView: JPanel
    private val imageViewPanel: JPanel
    /**
     * Mutated in place on every press and never replaced, so each hook receives the same Point
     * object; panning measures drag distance from it.
     */
    private val dragStartPoint: Point = Point(0, 0)
    /**
     * Set only by the File constructor and setOpenedFile, so it stays null when the pane is built
     * from an image or a stream.
     */
    private var openedFile: File? = null

    constructor(img: BufferedImage) : super() {
        // The anonymous subclass routes painting to this class's abstract redrawImagePanel, so
        // subclasses draw with the current scales.
        imagePanel = object : _1FCPImagePanel(img) {
            override fun redraw(g: Graphics?, widthScale: Double, heightScale: Double) {
                this@_1FCPScrollImagePanel.redrawImagePanel(g, widthScale, heightScale)
            }
        }
        imageEdgeView = imagePanel.getEdgeView()
        imageViewPanel = imagePanel.getImageView()

        // The anonymous adapters below define methods with the same names as the hooks, so calls
        // go through self to reach this class's hooks instead of the adapters' own methods.
        val self: _1FCPScrollImagePanel = this

        add(imageEdgeView)
        setViewportView(imageEdgeView)

        imageEdgeView.setDoubleBuffered(true)
        imageViewPanel.setDoubleBuffered(true)

        if (getViewport() != null) {
            // SIMPLE_SCROLL_MODE makes the viewport repaint its whole view on each scroll instead
            // of blitting, which keeps custom drawing consistent while panning.
            getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE)
        }

        // With wheel scrolling off, the wheel no longer scrolls the pane and is left to the
        // mouseWheelMoved hook, for example to call zoomByWheel.
        setWheelScrollingEnabled(false)

        self.setFocusable(true)
        self.enableInputMethods(false)

        val mouseListener = object : MouseAdapter(), MouseWheelListener {
            override fun mousePressed(event: MouseEvent?) {
                val e = event!!
                dragStartPoint.move(e.getX(), e.getY())
                self.mousePressed(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }
            override fun mouseReleased(event: MouseEvent?) {
                val e = event!!
                self.mouseReleased(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }
            override fun mouseEntered(event: MouseEvent?) {
                val e = event!!
                self.mouseEntered(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }
            override fun mouseExited(event: MouseEvent?) {
                val e = event!!
                self.mouseExited(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }
            override fun mouseClicked(event: MouseEvent?) {
                val e = event!!
                self.mouseClicked(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }
            override fun mouseWheelMoved(event: MouseWheelEvent?) {
                val e = event!!
                self.mouseWheelMoved(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }
        }

        // A single object serves as both the mouse listener and the wheel listener.
        imageViewPanel.addMouseWheelListener(mouseListener)
        imageViewPanel.addMouseListener(mouseListener)

        // Any scroll bar change, whether from dragging or from setValue during panning, repaints
        // the image view.
        getHorizontalScrollBar().addAdjustmentListener { imageViewPanel.repaint() }
        getVerticalScrollBar().addAdjustmentListener { imageViewPanel.repaint() }

        imageViewPanel.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(event: MouseEvent?) {
                val e = event!!
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // A subclass returning true takes over the drag entirely, so neither panning
                    // nor the two drag hooks run.
                    val consumed: Boolean = self.interceptLeftMouseDrag(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
                    if (consumed) {
                        return
                    }

                    // A plain left drag pans the view by moving the scroll bars
                    if (!e.isShiftDown() && !e.isAltDown() && !e.isControlDown()) {
                        val scx: Int = self.getHorizontalScrollBar().getValue()
                        val scy: Int = self.getVerticalScrollBar().getValue()

                        // Scrolling against the mouse delta moves the panel with the cursor. For a
                        // press at x=100 and a drag to x=130, the bar drops by 30, the panel
                        // shifts 30 right and the grabbed point is again at panel x=100.
                        self.getHorizontalScrollBar().setValue(scx - (e.getX() - dragStartPoint.x))
                        self.getVerticalScrollBar().setValue(scy - (e.getY() - dragStartPoint.y))

                        self.repaint()

                        self.onlyLeftMouseDragged(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
                    } else {
                        // A left drag with Shift, Alt or Ctrl held does not pan.
                        self.notOnlyLeftMouseDragged(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
                    }
                } else {
                    // Drags with any other button also go to this hook without panning.
                    self.notOnlyLeftMouseDragged(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
                }
            }

            override fun mouseMoved(event: MouseEvent?) {
                val e = event!!
                self.mouseMoved(e, dragStartPoint, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }
        })

        imageViewPanel.addKeyListener(object : KeyAdapter() {
            override fun keyTyped(event: KeyEvent?) {
                val e = event!!
                self.keyTyped(e, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }

            override fun keyPressed(event: KeyEvent?) {
                val e = event!!
                self.keyPressed(e, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }

            override fun keyReleased(event: KeyEvent?) {
                val e = event!!
                self.keyReleased(e, imagePanel.getWidthScale(), imagePanel.getHeightScale())
            }
        })

        if (getViewport() != null) {
            // The padding depends on the viewport size, so each resize recomputes it.
            getViewport().addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent?) {
                    self.recalcPadding()
                }
            })
        }
        // If there is no viewport yet, recalcPadding returns without doing anything.
        recalcPadding()
    }

    @Throws(IOException::class)
    constructor(inputStream: InputStream) : this(ImageIO.read(inputStream)!!)

    @Throws(IOException::class)
    constructor(f: File) : this(ImageIO.read(f)) {
        // Remembered so that getOpenedFile can return the source file later.
        openedFile = f
    }

    /**
     * The default of false lets every left drag fall through to panning.
     */
    open fun interceptLeftMouseDrag(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double): Boolean {
        return false
    }

    abstract fun redrawImagePanel(g: Graphics?, widthScale: Double, heightScale: Double)
    abstract fun notOnlyLeftMouseDragged(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)
    abstract fun onlyLeftMouseDragged(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)
    abstract fun mousePressed(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)
    abstract fun mouseMoved(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)
    abstract fun mouseEntered(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)
    abstract fun mouseClicked(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)
    abstract fun mouseWheelMoved(event: MouseWheelEvent, dragStart: Point, widthScale: Double, heightScale: Double)
    abstract fun mouseReleased(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)
    abstract fun mouseExited(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    abstract fun keyTyped(event: KeyEvent, widthScale: Double, heightScale: Double)
    abstract fun keyPressed(event: KeyEvent, widthScale: Double, heightScale: Double)
    abstract fun keyReleased(event: KeyEvent, widthScale: Double, heightScale: Double)

    fun getOpenedFile(): File? = openedFile

    fun setOpenedFile(file: File?) {
        openedFile = file
    }

    fun getImageView(): JPanel = imagePanel.getImageView()

    fun getEdgeView(): JPanel = imagePanel.getEdgeView()

    fun getBufferedImage(): BufferedImage = imagePanel.getBufferedImage()

    fun getWidthScale(): Double = imagePanel.getWidthScale()

    fun getHeightScale(): Double = imagePanel.getHeightScale()

    fun getPixel(pointX: Int, pointY: Int): PosColor? = imagePanel.getPixel(pointX, pointY)

    fun getImageScale(): Double = imagePanel.getImageScale()

    fun setImageScale(scale: Double) {
        applyScale(scale, true)
    }

    // Scales while keeping the point at the viewport centre in place
    fun setImageScaleCentered(scale: Double) {
        val vp = viewport ?: return
        // A scale of about 1.0 also recentres the whole image instead of keeping the centre point.
        if (kotlin.math.abs(scale - 1.0) < 1e-6) {
            applyScale(scale, true)
            return
        }

        val viewPos = vp.viewPosition
        val extent = vp.extentSize
        val centerInView = Point(viewPos.x + extent.width / 2, viewPos.y + extent.height / 2)
        val oldScale = imagePanel.getWidthScale()
        val oldOffset = imageViewPanel.location
        // This converts the viewport centre to image coordinates. With the view at (200,100), an
        // extent of 400x300, an offset of (120,120) and a scale of 2, the centre (400,250) maps to
        // the image point (140,65).
        val imagePointX = (centerInView.x - oldOffset.x) / oldScale
        val imagePointY = (centerInView.y - oldOffset.y) / imagePanel.getHeightScale()

        applyScale(scale, false)
        val newOffset = imageViewPanel.location
        val newScaleOnly = imagePanel.getWidthScale()
        // With the same numbers at scale 4 and an unchanged offset, the target is
        // 140*4+120-200=480 by 65*4+120-150=230, which puts (140,65) back at the centre.
        val targetViewX = (imagePointX * newScaleOnly + newOffset.x - extent.width / 2).toInt()
        val targetViewY = (imagePointY * imagePanel.getHeightScale() + newOffset.y - extent.height / 2).toInt()
        setViewportPosition(targetViewX, targetViewY)
    }

    fun getImageSize(): Dimension = imagePanel.getImageSize()

    fun getImagePanelOffset(): Point = imagePanel.getImagePanelOffset()

    fun getColor(x: Int, y: Int): PosColor? = imagePanel.getColor(x, y)

    @Throws(IOException::class, NullPointerException::class)
    fun setPictureFile(f: File?) {
        // A null file throws here before any padding or scroll change happens.
        imagePanel.setPictureFile(f!!)
        // Padding is recomputed before resetScrollBar, because the centring reads the new edge
        // sizes.
        recalcPadding()
        resetScrollBar()
    }

    @Throws(IOException::class, NullPointerException::class)
    fun setPictureStream(f: InputStream?) {
        imagePanel.setPictureStream(f!!)
        recalcPadding()
        resetScrollBar()
    }

    // Centres the image in the viewport once the layout has been updated
    private fun resetScrollBar() {
        val vp = viewport ?: return
        // This is deferred so that the new preferred sizes are laid out before the widths are
        // read.
        SwingUtilities.invokeLater(Runnable {
            val paddingLeft = imagePanel.westEdge.getPreferredSize().width
            val paddingTop = imagePanel.northEdge.getPreferredSize().height
            // With 120 of padding, an 800-wide image and a 600-wide extent, the target is
            // 120+400-300=220, which centres the image horizontally.
            val targetX = paddingLeft + imageViewPanel.width / 2 - vp.extentSize.width / 2
            val targetY = paddingTop + imageViewPanel.height / 2 - vp.extentSize.height / 2
            setViewportPosition(targetX, targetY)
        })
    }

    fun imageTurnLeft() {
        imagePanel.imageTurnLeft()
        imageEdgeView.setPreferredSize(imageViewPanel.preferredSize)
        recalcPadding()
        resetScrollBar()
        updateUI()
    }

    fun imageTurnRight() {
        imagePanel.imageTurnRight()
        imageEdgeView.setPreferredSize(imageViewPanel.preferredSize)
        recalcPadding()
        resetScrollBar()
        updateUI()
    }

    // Zooms around the mouse position so the point under the cursor stays put
    fun zoomByWheel(event: MouseWheelEvent) {
        val vp = viewport ?: return
        val oldScale = imagePanel.getImageScale()
        if (oldScale <= 0) return

        // Each notch multiplies the scale by 1.1 or divides it by 1.1. A rotation of -1 takes 2.0
        // to 2.2, and a rotation of +1 takes 2.0 to about 1.82.
        val factor = 1.1.pow((-event.getPreciseWheelRotation()))
        val targetScale = (oldScale * factor).coerceIn(MIN_SCALE, MAX_SCALE)
        // This stops early when clamping leaves the scale unchanged, for example when zooming in
        // again at 20.
        if (kotlin.math.abs(targetScale - oldScale) < 1e-4) return

        val mouseInViewport = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), vp)
        // The event coordinates are relative to the image view, so dividing by the old scale gives
        // the image pixel under the cursor.
        val imagePointX = (event.getX() / imagePanel.getWidthScale())
        val imagePointY = (event.getY() / imagePanel.getHeightScale())

        applyScale(targetScale, false)

        val newOffset = imageViewPanel.location
        val newScale = imagePanel.getWidthScale()
        // The new view position places that image pixel back at the cursor's viewport position.
        var targetViewX = (imagePointX * newScale + newOffset.x - mouseInViewport.x).toInt()
        var targetViewY = (imagePointY * newScale + newOffset.y - mouseInViewport.y).toInt()

        val viewSize = imageEdgeView.getPreferredSize()
        val maxX = maxOf(0, viewSize.width - vp.extentSize.width)
        val maxY = maxOf(0, viewSize.height - vp.extentSize.height)
        // An overflow of at most 1 pixel pins the view to 0, and an overflow under 8 centres it.
        // For example, maxX=6 gives 3, and anything larger is clamped to [0,maxX].
        targetViewX = when {
            maxX <= 1 -> 0
            maxX < 8 -> maxX / 2
            else -> targetViewX.coerceIn(0, maxX)
        }
        targetViewY = when {
            maxY <= 1 -> 0
            maxY < 8 -> maxY / 2
            else -> targetViewY.coerceIn(0, maxY)
        }
        setViewportPosition(targetViewX, targetViewY)
    }

    private fun applyScale(scale: Double, resetScroll: Boolean) {
        // Out-of-range requests are clamped rather than rejected, so 25 becomes 20 and 0.05
        // becomes 0.1.
        val normalized = scale.coerceIn(MIN_SCALE, MAX_SCALE)
        imagePanel.setImageScale(normalized)
        recalcPadding()
        if (resetScroll) resetScrollBar()
        updateUI()
    }

    // Pads the image on all sides so it can always be scrolled past the viewport edges
    private fun recalcPadding() {
        val vp = viewport ?: return
        val extent = vp.extentSize
        val img = imageViewPanel.getPreferredSize()

        val slack = 16
        val minTotalW = extent.width + slack
        val minTotalH = extent.height + slack

        // The second term always at least matches the first, and it makes the padded width reach
        // about extent+16. For a 600-wide extent, a 300-wide image gets (616-300)/2=158 per side,
        // and a 1000-wide image falls back to 120 per side, giving 1240 in total.
        val horizontalPadding = maxOf(
            (extent.width - img.width) / 2,
            (minTotalW - img.width) / 2,
            PADDING_MIN
        )
        val verticalPadding = maxOf(
            (extent.height - img.height) / 2,
            (minTotalH - img.height) / 2,
            PADDING_MIN
        )

        imagePanel.setLeftEdgeSize(horizontalPadding)
        imagePanel.setRightEdgeSize(horizontalPadding)
        imagePanel.setTopEdgeSize(verticalPadding)
        imagePanel.setBottomEdgeSize(verticalPadding)

        // The edge sizes are applied first, then the edge view's preferred size is set to the
        // padded total so the scroll range matches it.
        imagePanel.refreshEdge()
        imageEdgeView.setPreferredSize(Dimension(img.width + horizontalPadding * 2,
            img.height + verticalPadding * 2))
    }

    private fun setViewportPosition(x: Int, y: Int) {
        val vp = viewport ?: return
        val viewSize = imageEdgeView.getPreferredSize()
        val maxX = maxOf(0, viewSize.width - vp.extentSize.width)
        val maxY = maxOf(0, viewSize.height - vp.extentSize.height)
        // Positions are clamped to the scrollable range, and an overflow of at most 1 pixel pins
        // the view to 0. Unlike zoomByWheel, small overflows are not centred here.
        val nx = if (maxX <= 1) 0 else x.coerceIn(0, maxX)
        val ny = if (maxY <= 1) 0 else y.coerceIn(0, maxY)
        vp.viewPosition = Point(nx, ny)
    }

    companion object {
        /**
         * These are the clamping bounds used by applyScale and zoomByWheel. PADDING_MIN is the
         * smallest padding on each side of the image.
         */
        private const val MIN_SCALE: Double = 0.1
        private const val MAX_SCALE: Double = 20.0
        private const val PADDING_MIN: Int = 120
    }


}
