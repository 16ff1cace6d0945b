/*
 * Extends a tabbed pane with two behaviours: tabs that can be closed subject to a veto callback,
 * and reordering of tabs by dragging. addTabEx adds a tab and wires its close action to
 * closeTabAt, either through a per-tab button component or through pane-wide client properties,
 * depending on a system property. closeTabAt asks willCloseCallback whether to keep the tab. For
 * dragging, a gesture over a tab starts a drag whose Transferable carries only that tab's index.
 * When the drop ends, DragDropListener reads the index back and moves the tab to the tab under the
 * mouse.
 */
package com.pelsavex

import com.pelsavex._1FCPUtils._LANG
import java.awt.Component
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DragSource
import java.awt.dnd.DragSourceDragEvent
import java.awt.dnd.DragSourceDropEvent
import java.awt.dnd.DragSourceEvent
import java.awt.dnd.DragSourceListener
import java.util.function.BiConsumer

import javax.swing.JComponent
import javax.swing.JTabbedPane

open class JTabbedDocPane : JTabbedPane() {
  /**
   * Receives the page component of the tab being closed. A true result keeps the tab.
   */
  private var willCloseCallback: ((JComponent) -> Boolean)? = null

  init {
    initDragTarget()
    isFocusable = true
    enableInputMethods(false)
  }

  /**
   * The close path depends on the look-and-feel property. With "system", the new tab gets a
   * JButtonTabComponent. Otherwise the closable flag, tooltip and close callback are set as client
   * properties on the whole pane, so each call rewrites them; the callback routes the clicked
   * index into closeTabAt.
   */
  fun addTabEx(title: String, comp: Component) {
    this.addTab(title, comp)
    if (System.getProperty("xxtcolorpicker.laf.type") == "system") {
      this.setTabComponentAt(tabCount - 1, JButtonTabComponent(this))
    } else {
      this.putClientProperty("JTabbedPane.tabClosable", true)
      this.putClientProperty(
          "JTabbedPane.tabCloseToolTipText",
          _LANG("CloseThisTab"))
      this.putClientProperty(
          "JTabbedPane.tabCloseCallback",
          BiConsumer<JTabbedPane, Int> { _, tabIndex -> closeTabAt(tabIndex) }
      )
    }
    this.selectedIndex = tabCount - 1
  }

  fun setWillCloseEvent(callback: (JComponent) -> Boolean) {
    this.willCloseCallback = callback
  }

  fun getWillCloseCallback(): ((JComponent) -> Boolean)? {
    return willCloseCallback
  }

  // The tab is only removed when a callback is set and it returns false.
  fun closeTabAt(index: Int) {
    val callback = this.willCloseCallback
    if (callback != null) {
      // The page must be a JComponent; any other Component fails this cast.
      val componentAt = this.getComponentAt(index)
      if (!callback(componentAt as JComponent)) {
        this.removeTabAt(index)
      }
    }
  }

  /**
   * Drags start only from the tab under the pointer, found through mousePosition rather than the
   * gesture event. MOVE is the only action offered.
   */
  private fun initDragTarget() {
    val dragSource = DragSource.getDefaultDragSource()
    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE) { e ->
      var comIndex = -1
      // mousePosition is null when the pointer is outside the pane, and then no drag starts.
      val loc: Point? = mousePosition
      if (loc != null) {
        comIndex = indexAtLocation(loc.x, loc.y)
        if (comIndex != -1) {
          e.startDrag(
              DragSource.DefaultMoveDrop,
              DragTransferable(comIndex),
              DragDropListener(this))
        }
      }
    }
  }

  // Carries the dragged tab index; the requested flavor is ignored.
  private class DragTransferable(val _index: Int) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> {
      return arrayOf<DataFlavor>()
    }

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean {
      return false
    }

    override fun getTransferData(flavor: DataFlavor): Any {
      return _index
    }
  }

  /**
   * Only dragDropEnd does any work; the other callbacks are empty.
   */
  private class DragDropListener(val _tabbedPane: JTabbedPane) : DragSourceListener {
    override fun dragEnter(dsde: DragSourceDragEvent) {
    }

    override fun dragOver(dsde: DragSourceDragEvent) {
    }

    override fun dropActionChanged(dsde: DragSourceDragEvent) {
    }

    override fun dragExit(dse: DragSourceEvent) {

    }

    override fun dragDropEnd(dsde: DragSourceDropEvent) {
      try {
        // The flavor passed here is ignored, and the returned value is the dragged index boxed as
        // an Int.
        val transferData =
          dsde.dragSourceContext.transferable.getTransferData(DataFlavor.stringFlavor)
        val startTabIndex = transferData as Int // 拖动的索引

        // If the drop ends outside the pane, mousePosition is null. The resulting exception is
        // caught below, and the tabs stay unchanged.
        val location = this._tabbedPane.mousePosition
        val targetTabIndex = this._tabbedPane.indexAtLocation(location.x, location.y)
        // 获取开始的属性
        val startTabTitle = this._tabbedPane.getTitleAt(startTabIndex)
        val startTabToolTipText = this._tabbedPane.getToolTipTextAt(startTabIndex)
        val startTabComp = this._tabbedPane.getComponentAt(startTabIndex)
        // The custom tab component is saved and reassigned after the move, because re-inserting
        // the page removes the old tab together with its tab component.
        val startTabTab = this._tabbedPane.getTabComponentAt(startTabIndex)

        // addTab with a page that is already in the pane first removes its old tab, so the tab
        // moves to the last position.
        if (targetTabIndex == -1) { // 未指定拖动的位置, 添加到最后
          if (startTabIndex != this._tabbedPane.tabCount) {
            this._tabbedPane.addTab(startTabTitle, null, startTabComp, startTabToolTipText)
            val targetIndex = this._tabbedPane.tabCount - 1
            this._tabbedPane.setTabComponentAt(targetIndex, startTabTab)
            this._tabbedPane.selectedIndex = targetIndex
          }
          return
        }
        // insertTab removes the existing tab first and lowers the insert index if the index lies
        // past the removed one. Example: dragging from 3 to 1 inserts at 1, and removing tab 3
        // leaves index 1 unchanged.
        if (startTabIndex > targetTabIndex) {
          // 开始的位置 > 结束的位置
          this._tabbedPane.insertTab(
              startTabTitle, null, startTabComp, startTabToolTipText, targetTabIndex)
          this._tabbedPane.setTabComponentAt(targetTabIndex, startTabTab)
          this._tabbedPane.selectedIndex = targetTabIndex
        } else if (startTabIndex < targetTabIndex) {
          // 开始的位置 < 结束的位置
          this._tabbedPane.insertTab(
              startTabTitle, null, startTabComp, startTabToolTipText, targetTabIndex + 1)
          this._tabbedPane.setTabComponentAt(targetTabIndex, startTabTab)
          this._tabbedPane.selectedIndex = targetTabIndex
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }
}
