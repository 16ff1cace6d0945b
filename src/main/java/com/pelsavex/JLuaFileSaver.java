/*
 * Save dialog limited to .lua files that appends the extension when it is missing and asks before
 * overwriting an existing file. approveSelection works out the final file and stores it, and the
 * getSelectedFile override hands that stored file to callers in place of the raw selection.
 */
package com.pelsavex;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

class JLuaFileSaver extends JFileChooser {
    private File selectedFile = null;
    final private XXTColorPickerMainWnd owner;

    public JLuaFileSaver(XXTColorPickerMainWnd owner) {
        super();

        this.owner = owner;

        setFileFilter(new FileNameExtensionFilter("Lua Script(*.lua)", "lua"));
        setAcceptAllFileFilterUsed(false);
    }

    @Override
    public void approveSelection() {
        if (super.getSelectedFile() != null) {
            String fileName = super.getSelectedFile().getPath();
            File f = super.getSelectedFile();
            // endsWith is case-sensitive, so "a.LUA" becomes "a.LUA.lua".
            if (fileName.endsWith(".lua") == false) {
                fileName += ".lua";
                f = new File(fileName);
            }
            if (f.exists()) {
                // Declining returns before super.approveSelection, so the dialog stays open for
                // another choice. The texts are looked up by key through _1FCPUtils._LANG, and the
                // full path is filled into the question.
                if (JOptionPane.showConfirmDialog(owner.mainWnd, String.format(_1FCPUtils._LANG("OverwriteFileQuestionFormat"), fileName),
                        _1FCPUtils._LANG("ConfirmOverwrite"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            selectedFile = f;
        }
        super.approveSelection();
    }

    @Override
    public File getSelectedFile() {
        // Until an approval has stored a file, this falls back to the chooser's own selection.
        if (selectedFile == null)
            return super.getSelectedFile();
        else
            return selectedFile;
    }
}
