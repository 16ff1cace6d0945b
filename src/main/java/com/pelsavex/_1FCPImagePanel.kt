/*
 * Shows a BufferedImage scaled inside a frame of four resizable margins, and maps view coordinates
 * back to image pixels. The inner ImagePanel paints the image at its scaled size from the top-left
 * corner and then calls the abstract redraw with the current width and height scale factors, so
 * subclasses can draw overlays in view coordinates. edgePanel places the image in the centre of a
 * border layout, with four margin panels that start at zero size. Loading, rotating and rescaling
 * all go through ImagePanel.loadPicture or setPictureSize, which recompute the scale factors that
 * getPixel and redraw depend on.
 */
package com.pelsavex

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.InputMethodEvent
import java.awt.im.InputMethodRequests
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.InputStream

import javax.imageio.ImageIO
import javax.swing.JPanel

abstract class _1FCPImagePanel(img: BufferedImage) {
  /**
   * The lambda forwards painting to the subclass's redraw, so overlays are drawn after the image
   * on every repaint.
   */
  private val imagePanel =
      ImagePanel(img) { graphics: Graphics?, widthScale: Double, heightScale: Double ->
        redraw(graphics, widthScale, heightScale)
      }
  private val edgePanel = JPanel(BorderLayout())
  val northEdge = JPanel()
  val southEdge = JPanel()
  val eastEdge = JPanel()
  val westEdge = JPanel()

  init {
    this.imagePanel.loadPicture(img)
    this.edgePanel.add(this.northEdge, BorderLayout.NORTH)
    this.edgePanel.add(this.southEdge, BorderLayout.SOUTH)
    this.edgePanel.add(this.eastEdge, BorderLayout.EAST)
    this.edgePanel.add(this.westEdge, BorderLayout.WEST)
    this.edgePanel.add(this.imagePanel)
    // Empty sizes keep the margins collapsed until one of the setXxxEdgeSize methods gives them a
    // size.
    this.eastEdge.preferredSize = Dimension()
    this.southEdge.preferredSize = Dimension()
    this.westEdge.preferredSize = Dimension()
    this.northEdge.preferredSize = Dimension()
    this.edgePanel.isFocusable = true
    this.edgePanel.enableInputMethods(false)
    this.northEdge.enableInputMethods(false)
    this.southEdge.enableInputMethods(false)
    this.eastEdge.enableInputMethods(false)
    this.westEdge.enableInputMethods(false)
  }

  abstract fun redraw(graphics: Graphics?, widthScale: Double, heightScale: Double)

  /**
   * Input method events are consumed, and null requests are returned, so these focusable panels
   * offer no text composition.
   */
  private class ImagePanel(img: BufferedImage, val redraw: (Graphics?, Double, Double) -> Unit) : JPanel() {
    var bufImage: BufferedImage

    var imageWidth: Int
    var imageHeight: Int
    var scale: Double
    var widthScale: Double
    var heightScale: Double

    init {
      this.bufImage = img
      this.imageWidth = this.bufImage.width
      this.imageHeight = this.bufImage.height
      this.scale = 1.0
      this.widthScale = 1.0
      this.heightScale = 1.0
      this.setPictureSize(this.imageWidth, this.imageHeight)
      this.isFocusable = true
      this.enableInputMethods(false)
    }

    // The scaled size is truncated to whole pixels, and the effective per-axis factors are derived
    // from that size, so redraw and getPixel use the factors that were actually painted. Example:
    // a width of 200 at scale 0.333 gives 66.6, truncated to 66. widthScale becomes 0.33, and
    // imageWidth becomes 66. Callers must pass the dimensions of the current bufImage, because the
    // factors divide by bufImage's own size.
    private fun setPictureSize(w: Int, h: Int) {
      val wd = w * this.scale
      val hd = h * this.scale
      val wi = wd.toInt()
      val hi = hd.toInt()
      this.widthScale = wi.toDouble() / this.bufImage.width
      this.heightScale = hi.toDouble() / this.bufImage.height
      this.imageWidth = (this.bufImage.width * this.widthScale).toInt()
      this.imageHeight = (this.bufImage.height * this.heightScale).toInt()
      this.preferredSize = Dimension(this.imageWidth, this.imageHeight)
    }

    fun setImageScale(scale: Double) {
      this.scale = scale
      this.setPictureSize(this.bufImage.width, this.bufImage.height)
    }

    // bufImage must be replaced before setPictureSize runs, because the factors are computed
    // against it.
    fun loadPicture(img: BufferedImage) {
      this.bufImage = img
      this.setPictureSize(img.width, img.height)
      this.repaint()
    }

    override fun paintComponent(g: Graphics?) {
      super.paintComponent(g)
      // The image is drawn from the origin at its scaled size. If the layout stretches the panel,
      // the area beyond imageWidth by imageHeight is left to the background.
      g!!.drawImage(this.bufImage, 0, 0, this.imageWidth, this.imageHeight, null)
      this.redraw(g, this.widthScale, this.heightScale)
    }

    override fun processInputMethodEvent(e: InputMethodEvent?) {
      if (e == null) {
        return
      }
      e.consume()
    }

    override fun getInputMethodRequests(): InputMethodRequests? {
      return null
    }
  }

  fun getImageView(): JPanel {
    return this.imagePanel
  }

  fun getEdgeView(): JPanel {
    return this.edgePanel
  }

  fun getBufferedImage(): BufferedImage {
    return this.imagePanel.bufImage
  }

  fun getWidthScale(): Double {
    return this.imagePanel.widthScale
  }

  fun getHeightScale(): Double {
    return this.imagePanel.heightScale
  }

  fun setImageScale(scale: Double) {
    this.imagePanel.setImageScale(scale)
    this.edgePanel.repaint()
    this.edgePanel.revalidate()
  }

  fun getImageScale(): Double {
    return this.imagePanel.scale
  }

  /**
   * Divides by the effective scale and truncates to find the image pixel. Example: at scale 2.0,
   * the view point (13, 7) maps to (6.5, 3.5), then to pixel (6, 3). Points past the painted image
   * return null through getColor.
   */
  fun getPixel(pointX: Int, pointY: Int): PosColor? {
    val xd = pointX / this.getWidthScale()
    val yd = pointY / this.getHeightScale()
    val xi = xd.toInt()
    val yi = yd.toInt()
    return this.getColor(xi, yi)
  }

  fun getImageSize(): Dimension {
    return Dimension(this.imagePanel.bufImage.width, this.imagePanel.bufImage.height)
  }

  fun getImagePanelOffset(): Point {
    return this.imagePanel.locationOnScreen
  }

  /**
   * Coordinates must fall inside the image; anything else yields null rather than an exception.
   */
  fun getColor(x: Int, y: Int): PosColor? {
    return if ((x >= 0 && y >= 0 && x < this.imagePanel.bufImage.width && y < this.imagePanel.bufImage.height)) {
      PosColor(x, y, this.imagePanel.bufImage.getRGB(x, y))
    } else {
      null
    }
  }

  /**
   * A null file fails at the !! before any read. The current image is replaced only after a read
   * succeeds.
   */
  @Throws(IOException::class, NullPointerException::class)
  fun setPictureFile(f: File?) {
    val b: BufferedImage = ImageIO.read(f!!)
    this.imagePanel.loadPicture(b)
  }

  @Throws(IOException::class, NullPointerException::class)
  fun setPictureStream(f: InputStream?) {
    val b: BufferedImage = ImageIO.read(f!!)
    this.imagePanel.loadPicture(b)
  }

  /**
   * The result swaps width and height and is always ARGB. Rotating by 270° in a y-down space turns
   * the picture counterclockwise. Drawing at (-newHeight, 0) maps old pixel (x, y) to (y, oldWidth
   * - x), so a 300×200 image becomes 200×300.
   */
  fun imageTurnLeft() {
    val rotatedImage =
        BufferedImage(imagePanel.bufImage.height, imagePanel.bufImage.width, BufferedImage.TYPE_INT_ARGB)
    val g2d = rotatedImage.graphics as Graphics2D
    g2d.rotate(Math.toRadians(270.0))
    g2d.drawImage(imagePanel.bufImage, -rotatedImage.height, 0, null)
    g2d.dispose()
    this.imagePanel.loadPicture(rotatedImage)
  }

  /**
   * Rotating by 90° turns the picture clockwise. Drawing at (0, -newWidth) maps old pixel (x, y)
   * to (oldHeight - y, x).
   */
  fun imageTurnRight() {
    val rotatedImage =
        BufferedImage(imagePanel.bufImage.height, imagePanel.bufImage.width, BufferedImage.TYPE_INT_ARGB)
    val g2d = rotatedImage.graphics as Graphics2D
    g2d.rotate(Math.toRadians(90.0))
    g2d.drawImage(imagePanel.bufImage, 0, -rotatedImage.width, null)
    g2d.dispose()
    this.imagePanel.loadPicture(rotatedImage)
  }

  /**
   * A border layout uses only the height of the north and south margins and only the width of the
   * east and west margins, so the other dimension is left at zero. Call refreshEdge afterwards to
   * lay the frame out again.
   */
  fun setTopEdgeSize(size: Int) {
    this.northEdge.preferredSize = Dimension(0, size)
  }

  fun setBottomEdgeSize(size: Int) {
    this.southEdge.preferredSize = Dimension(0, size)
  }

  fun setLeftEdgeSize(size: Int) {
    this.westEdge.preferredSize = Dimension(size, 0)
  }

  fun setRightEdgeSize(size: Int) {
    this.eastEdge.preferredSize = Dimension(size, 0)
  }

  fun refreshEdge() {
    this.edgePanel.revalidate()
  }
}
