/*
 * Keeps a tabbed set of Lua editors and sends find and replace events from a search dialog to the
 * selected editor. addTabEx builds an editor and records its absolute path in openedFileNames. It
 * adds the editor's scroll pane as a tab, runs the optional add-tab hook, installs one shared
 * will-close handler the first time, and gives the editor a notify callback that marks the title
 * with " *" while changes are unsaved. The close handler asks before unsaved work is dropped and
 * removes the path from the list. Each lookup casts a tab component to RTextScrollPane and its
 * textArea to _1FCPLuaEditor, so every tab must hold that pair.
 */
package com.pelsavex

import java.io.File
import java.util.ArrayList

import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.UIManager

import org.fife.rsta.ui.search.SearchEvent
import org.fife.rsta.ui.search.SearchListener
import org.fife.ui.rtextarea.RTextScrollPane
import org.fife.ui.rtextarea.SearchEngine
import org.fife.ui.rtextarea.SearchResult

class _1FCPTabbedLuaEditorPane : JTabbedDocPane(), SearchListener {

    /**
     * Hook that runs with each new editor right after its tab is added; when it is null, nothing
     * runs.
     */
    private var addTabCallback: ((editor: _1FCPLuaEditor) -> Unit)? = null

    /**
     * Absolute paths of open files; addOpenedFileName keeps each path in the list at most once.
     */
    private var openedFileNames: ArrayList<String> = ArrayList<String>()

    /**
     * @brief 添加一个打开过的文件名
     */
    fun addOpenedFileName(fileName: String): Boolean {
        // Adding "/a.lua" twice leaves one entry, and the second call returns false.
        if (!openedFileNames.contains(fileName)) {
            openedFileNames.add(fileName)
            return true
        }
        return false
    }

    /**
     * @brief 移除一个打开过的文件名
     */
    fun removeOpenedFileName(fileName: String): Boolean {
        // ArrayList.remove drops the first match and returns false when the name is absent.
        return openedFileNames.remove(fileName)
    }

    /**
     * @brief 文件是否是打开过的
     */
    fun isOpenedFileName(fileName: String): Boolean {
        return openedFileNames.contains(fileName)
    }

    /**
     * 设置添加tab回调
     */
    fun setAddTabCallback(value: (editor: _1FCPLuaEditor) -> Unit) {
        this.addTabCallback = value
    }

    /**
     * 添加一个标签页
     */
    fun addTabEx(title: String, absolutePath: String?): _1FCPLuaEditor {
        val editor = _1FCPLuaEditor()
        // A null path gives an untitled editor whose path is never recorded.
        if (absolutePath != null) {
            this.addOpenedFileName(absolutePath)
            editor.setOpenedFile(File(absolutePath))
        }

        // The editor keeps this pane so that its notify callback can reach it through
        // getTabbedPane.
        editor.setTabbedPane(this)
        val textScroll = editor.getTextScroll()
        // The tab holds the scroll pane rather than the editor, so every lookup goes back through
        // textArea.
        super.addTabEx(title, textScroll)
        addTabCallback?.let { it(editor) }
        // Only the first added tab installs the handler, and all tabs share it; each call finds
        // its editor from the closing component.
        if (this.getWillCloseCallback() == null) {
            setWillCloseEvent { comp: JComponent? ->
                val textArea = (comp as RTextScrollPane).textArea
                val editor = textArea as _1FCPLuaEditor

                if (editor.isChanged) {
                    val isDiscard = JOptionPane.showConfirmDialog(
                        getParent(),
                        _1FCPUtils._LANG("TheScriptHasNotBeenSavedShouldItBeDiscarded"),
                        _1FCPUtils._LANG("ConfirmDiscarded"),
                        JOptionPane.YES_NO_OPTION
                    )

                    // showConfirmDialog returns 0 for Yes, which means discard. Any other answer,
                    // including closing the dialog, takes the only branch that returns true.
                    if (isDiscard != 0) {
                        return@setWillCloseEvent true
                    } else {
                        // Discarded: the tab closes, so its file may be opened again.
                        if (editor.openedFile != null) {
                            val absolutePath = editor.absolutePath
                            removeOpenedFileName(absolutePath)
                        }
                        getParent().repaint()
                        return@setWillCloseEvent false
                    }
                }

                // Both false-returning paths remove the path, so isOpenedFileName no longer
                // reports the file.
                if (editor.openedFile != null) {
                    val absolutePath = editor.absolutePath
                    removeOpenedFileName(absolutePath)
                }

                getParent().repaint()
                return@setWillCloseEvent false
            }
        }

        editor.setNotifyCallback { e ->
            val tabbedPane = e!!.getTabbedPane()
            var editorIndex = -1
            // When the property is anything but "system", every component is scanned. Otherwise
            // the scan stops one component short of the last one.
            if (System.getProperty("xxtcolorpicker.laf.type") != "system") {
                for (i in 0..tabbedPane.componentCount - 1) {
                    val textScroll = e.getTextScroll()
                    val componentScroll = tabbedPane.getComponentAt(i) as RTextScrollPane
                    if (textScroll == componentScroll) {
                        editorIndex = i
                        break
                    }
                }
                if (e.isChanged) {
                    // For example, fileName "main.lua" with unsaved changes gives the title
                    // "main.lua *".
                    tabbedPane.setTitleAt(editorIndex, "" + e.fileName + " *")
                } else {
                    tabbedPane.setTitleAt(editorIndex, e.fileName)
                }
            } else {
                for (i in 0..tabbedPane.componentCount - 2) {
                    val textScroll = e.getTextScroll()
                    val componentScroll = tabbedPane.getComponentAt(i) as RTextScrollPane
                    if (textScroll == componentScroll) {
                        editorIndex = i
                        break
                    }
                }

                if (e.isChanged) {
                    tabbedPane.setTitleAt(editorIndex, "" + e.fileName + " *")
                } else {
                    tabbedPane.setTitleAt(editorIndex, e.fileName)
                }

                val closeBtn = tabbedPane.getTabComponentAt(editorIndex) as JButtonTabComponent
                // Hiding the close button and then showing it again makes Swing revalidate and
                // repaint the tab component after the title changes.
                closeBtn.closeButton.isVisible = false
                closeBtn.closeButton.isVisible = true
            }
            tabbedPane.getParent().parent.repaint()
        }
        return editor
    }


    /**
     * Returns null only when no tab is selected.
     */
    fun getSelectedEditor(): _1FCPLuaEditor? {
        if (getSelectedComponent() == null) {
            return null
        }
        val textArea = (getSelectedComponent() as RTextScrollPane).textArea
        return textArea as _1FCPLuaEditor
    }

    /**
     * 获取指定Editor
     */
    fun getEditorAt(index: Int): _1FCPLuaEditor {
        val textArea = (getComponentAt(index) as RTextScrollPane).textArea
        return textArea as _1FCPLuaEditor
    }

    /**
     * 获取指定文件是否已打开
     */
    fun isFileOpened(f: File): Boolean {
        // Every tab's editor is checked; paths are compared as absolute-path strings.
        for (i in 0 until tabCount) {
            // Unlike isOpenedFileName, this scans the tabs that are open now and does not use the
            // recorded list.
            val openedFile = getEditorAt(i).openedFile
            if (openedFile != null && openedFile.absolutePath == f.absolutePath) {
                return true
            }
        }
        return false
    }


    override fun searchEvent(e: SearchEvent?) {
        if (getSelectedComponent() == null) {
            return
        }

        // Extract data from the SearchEvent and the SearchContext.
        val type = e!!.type ?: return
        val context = e.searchContext
        var result: SearchResult? = null

        // Every search action works on the selected editor only.
        val textArea = getSelectedEditor()

        // "Mark All", "Find" and "Replace" are all implemented dynamically
        // with one call to SearchEngine.
        when (type) {
            SearchEvent.Type.MARK_ALL -> {
                result = SearchEngine.markAll(textArea, context)
            }

            SearchEvent.Type.FIND -> {
                result = SearchEngine.find(textArea, context)
                if (!result.wasFound()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea)
                }
            }

            SearchEvent.Type.REPLACE -> {
                result = SearchEngine.replace(textArea, context)
                if (!result.wasFound()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea)
                }
            }

            SearchEvent.Type.REPLACE_ALL -> {
                result = SearchEngine.replaceAll(textArea, context)
                // The dialog has no parent and shows the replacement count, e.g. "3 occurrences
                // replaced."
                JOptionPane.showMessageDialog(null, "${result.count} occurrences replaced.")

            }
        }
        var text: String? = if (result!!.wasFound()) {
            "Text found; occurrences marked: ${result.markedCount}"
        } else if (type === SearchEvent.Type.MARK_ALL) {
            if (result.markedCount > 0) "Occurrences marked: ${result.markedCount}" else ""
        } else {
            "Text not found"
        }
    }


    /**
     * Returns an empty string when no tab is selected; otherwise it returns the editor's
     * selection, which may be null.
     */
    override fun getSelectedText(): String? {
        return if (getSelectedComponent() != null) {
            val selectedEditor = getSelectedEditor()
            selectedEditor!!.selectedText
        } else {
            ""
        }
    }

    fun closeCurrentEditorTab() {
        // getSelectedIndex is -1 when the pane has no tabs.
        closeTabAt(getSelectedIndex())
    }
}
