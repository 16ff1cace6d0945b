package com.pelsavex

import java.awt.Graphics
import java.awt.Point
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.InputStream
import javax.imageio.ImageIO
import javax.swing.JComponent

/***********************************************************************************************************************
 *
 * SIMPLE CONTAINER PANE FOR IMAGES ORGANIZED VIA TABS
 *
 **********************************************************************************************************************/

abstract class _1FCPTabbedImageScrollPane: JTabbedDocPane() {
    /**
     * Stays null until setAddTabCallback is called, and while null no callback runs for new tabs.
     */
    private var addTabCallback: ((JComponent) -> Unit)? = null
    /**
     * Holds the absolute paths of opened image files. It is a list, so lookups are linear in the
     * number of open files.
     */
    private val openedFileNames = ArrayList<String>()

    /** add file name of opened image, preferably the string representation of a File object */
    fun addOpenedFileName(fileName: String): Boolean {
        // A duplicate is refused and false is returned, so the list holds each path at most once.
        if (! this.openedFileNames.contains(fileName)) {
            this.openedFileNames.add(fileName)
            return true
        }
        return false
    }

    /** remove file name of opened image, preferably the string representation of a File object */
    fun removeOpenedFileName(fileName: String): Boolean {
        // Because duplicates are never added, one remove clears the name completely.
        if (this.openedFileNames.contains(fileName)) {
            this.openedFileNames.remove(fileName)
            return true
        }
        return false
    }

    /** check whether the given image file name has been opened */
    fun isOpenedFileName(fileName: String): Boolean {
        return this.openedFileNames.contains(fileName)
    }

    /** set a call back for new tabs */
    fun setAddTabCallback(value: (JComponent) -> Unit) {
        // Replaces any earlier callback and only affects tabs added after this call.
        this.addTabCallback = value
    }

    /** unless you know what you are doing, don't call addTabEx() directly but addTabEx() of this class, which calls this method */
    private fun initTab(title: String, el: JComponent) {
        // Only _1FCPScrollImagePanel instances may reach this point; any other component throws
        // ClassCastException before anything is recorded.
        val scrollImage = el as _1FCPScrollImagePanel

        // add filename of opened file
        if (scrollImage.getOpenedFile() != null) {
            // The absolute path is the key, so two relative File objects for the same location
            // share one entry.
            this.addOpenedFileName(scrollImage.getOpenedFile()!!.absolutePath)
        }

        // call addTabEx() of super class
        super.addTabEx(title, el)

        // run call back for new tab
        this.addTabCallback?.invoke(el)

        // remove opened file (when tab is closed)
        if (this.getWillCloseCallback() == null) {
            // The close handler is installed only when none is set yet, so the first tab added
            // installs one handler that then serves every tab. A handler set earlier by other code
            // is kept, and paths are then never removed on close.
            this.setWillCloseEvent { _comp ->
                val _scrollImage = _comp as _1FCPScrollImagePanel
                if (_scrollImage.getOpenedFile() != null) {
                    // Removes the same absolutePath key that initTab added, so reopening the file
                    // later is recorded again.
                    this.removeOpenedFileName(_scrollImage.getOpenedFile()!!.absolutePath)
                }
                // The pane must sit inside a container when a tab closes, because parent is
                // dereferenced without a null check.
                this.parent.repaint()
                false
            }
        }
    }

    /** see JTabbedDocPane::addTabEx()
     *  returns the ImagePanel created and added
     */
    @Throws(IOException::class, NullPointerException::class)
    fun addTabEx(title: String, img: BufferedImage): _1FCPScrollImagePanel {
        // Every panel hook is forwarded to this pane's abstract methods, so one subclass
        // implementation handles the events of all tabs.
        val scrollImage = object: _1FCPScrollImagePanel(img) {
            override fun redrawImagePanel(g: Graphics?, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.redrawImagePanel(g, widthScale, heightScale)
            }

            override fun notOnlyLeftMouseDragged(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.notOnlyLeftMouseDragged(event, dragStart, widthScale, heightScale)
            }

            override fun onlyLeftMouseDragged(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.onlyLeftMouseDragged(event, dragStart, widthScale, heightScale)
            }

            override fun mousePressed(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mousePressed(event, dragStart, widthScale, heightScale)
            }

            override fun mouseMoved(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseMoved(event, dragStart, widthScale, heightScale)
            }

            override fun mouseEntered(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseEntered(event, dragStart, widthScale, heightScale)
            }

            override fun mouseClicked(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseClicked(event, dragStart, widthScale, heightScale)
            }

            override fun mouseWheelMoved(event: MouseWheelEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseWheelMoved(event, dragStart, widthScale, heightScale)
            }

            override fun mouseReleased(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseReleased(event, dragStart, widthScale, heightScale)
            }

            override fun mouseExited(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseExited(event, dragStart, widthScale, heightScale)
            }

            override fun keyTyped(event: KeyEvent, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.keyTyped(event, widthScale, heightScale)
            }

            override fun keyPressed(event: KeyEvent, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.keyPressed(event, widthScale, heightScale)
            }

            override fun keyReleased(event: KeyEvent, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.keyReleased(event, widthScale, heightScale)
            }

            // The Boolean returned by the subclass is handed back to the panel unchanged.
            override fun interceptLeftMouseDrag(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double): Boolean {
                return this@_1FCPTabbedImageScrollPane.interceptLeftMouseDrag(event, dragStart, widthScale, heightScale)
            }
        }

        // image panel is added to the tab disabled
        scrollImage.isEnabled = false

        // Tabs built from an image or stream have no openedFile, so nothing is added to
        // openedFileNames for them.
        this.initTab(title, scrollImage)

        return scrollImage
    }

    /** see JTabbedDocPane::addTabEx()
     *  returns the ImagePanel created and added
     */
    @Throws(IOException::class, NullPointerException::class)
    fun addTabEx(title: String, inputStream: InputStream): _1FCPScrollImagePanel {
        // read image from InputStream
        val image = ImageIO.read(inputStream)!!

        // ImageIO.read returns null for data no registered reader understands, and the !! above
        // then throws NullPointerException. The stream is not closed here, so closing it stays
        // with the caller.
        return this.addTabEx(title, image)
    }

    /** see JTabbedDocPane::addTabEx()
     *  returns the ImagePanel created and added
     */
    @Throws(IOException::class, NullPointerException::class)
    fun addTabEx(file: File): _1FCPScrollImagePanel {
        // read image from file
        val image = ImageIO.read(file)!!

        // ImageIO.read returns null when no registered reader accepts the file, and the !! above
        // turns that into a NullPointerException, so a tab is only built for a decoded image.
        val scrollImage = object: _1FCPScrollImagePanel(image) {
            override fun redrawImagePanel(g: Graphics?, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.redrawImagePanel(g, widthScale, heightScale)
            }

            override fun notOnlyLeftMouseDragged(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.notOnlyLeftMouseDragged(event, dragStart, widthScale, heightScale)
            }

            override fun onlyLeftMouseDragged(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.onlyLeftMouseDragged(event, dragStart, widthScale, heightScale)
            }

            override fun mousePressed(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mousePressed(event, dragStart, widthScale, heightScale)
            }

            override fun mouseMoved(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseMoved(event, dragStart, widthScale, heightScale)
            }

            override fun mouseEntered(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseEntered(event, dragStart, widthScale, heightScale)
            }

            override fun mouseClicked(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseClicked(event, dragStart, widthScale, heightScale)
            }

            override fun mouseWheelMoved(event: MouseWheelEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseWheelMoved(event, dragStart, widthScale, heightScale)
            }

            override fun mouseReleased(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseReleased(event, dragStart, widthScale, heightScale)
            }

            override fun mouseExited(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.mouseExited(event, dragStart, widthScale, heightScale)
            }

            override fun keyTyped(event: KeyEvent, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.keyTyped(event, widthScale, heightScale)
            }

            override fun keyPressed(event: KeyEvent, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.keyPressed(event, widthScale, heightScale)
            }

            override fun keyReleased(event: KeyEvent, widthScale: Double, heightScale: Double) {
                this@_1FCPTabbedImageScrollPane.keyReleased(event, widthScale, heightScale)
            }

            override fun interceptLeftMouseDrag(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double): Boolean {
                return this@_1FCPTabbedImageScrollPane.interceptLeftMouseDrag(event, dragStart, widthScale, heightScale)
            }
        }

        // mark panel with opened file before the tab is initialised
        scrollImage.setOpenedFile(file)

        scrollImage.isEnabled = false

        // The tab title is the bare file name, so files with the same name in different folders
        // get equal titles. They stay apart in openedFileNames, which holds full paths.
        this.initTab(file.name, scrollImage)

        return scrollImage
    }

    /** returns the image panel of the selected tab */
    fun getSelectedImageScroll(): _1FCPScrollImagePanel {
        // With no tab selected, selectedComponent is null and the cast to a non-null type throws.
        return this.selectedComponent as _1FCPScrollImagePanel
    }

    /** returns the opened image panel at the given tab index */
    fun getImageScrollAt(index: Int) :_1FCPScrollImagePanel {
        // An index outside 0 until tabCount makes getComponentAt throw IndexOutOfBoundsException.
        return this.getComponentAt(index) as _1FCPScrollImagePanel
    }

    /**
     * check whether a file is opened
     * @param file the file to check
     * @return true if the given file is opened in any tab of this tabbed pane
     */
    fun isFileOpened(file: File): Boolean {
        // Every tab is checked, and every component read here must be a _1FCPScrollImagePanel or
        // the cast fails.
        for (i in 0 until this.tabCount) {
            val imageScroll = this.getImageScrollAt(i)
            // Compares absolute paths, the same key format that initTab stores.
            if (imageScroll.getOpenedFile() != null && imageScroll.getOpenedFile()!!.absolutePath == file.absolutePath) {
                return true
            }
        }

        return false
    }

    /** behaviour is equal to _1FCPScrollImagePanel::redrawImagePanel() */
    abstract fun redrawImagePanel(g: Graphics?, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::notOnlyLeftMouseDragged() */
    abstract fun notOnlyLeftMouseDragged(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::onlyLeftMouseDragged() */
    abstract fun onlyLeftMouseDragged(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::mousePressed() */
    abstract fun mousePressed(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::mouseMoved() */
    abstract fun mouseMoved(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::mouseEntered() */
    abstract fun mouseEntered(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::mouseClicked() */
    abstract fun mouseClicked(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::mouseWheelMoved() */
    abstract fun mouseWheelMoved(event: MouseWheelEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::mouseReleased() */
    abstract fun mouseReleased(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::mouseExited() */
    abstract fun mouseExited(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::keyTyped() */
    abstract fun keyTyped(event: KeyEvent, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::keyPressed() */
    abstract fun keyPressed(event: KeyEvent, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::keyReleased() */
    abstract fun keyReleased(event: KeyEvent, widthScale: Double, heightScale: Double)

    /** behaviour is equal to _1FCPScrollImagePanel::interceptLeftMouseDrag() */
    abstract fun interceptLeftMouseDrag(event: MouseEvent, dragStart: Point, widthScale: Double, heightScale: Double): Boolean
}
