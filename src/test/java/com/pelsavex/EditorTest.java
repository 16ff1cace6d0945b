/*
 * Drives the Lua editor tabs of the running window through its buttons and through the tab
 * container from editors(), doing each Swing read or action on the event thread with onEdt. Steps
 * that open a modal dialog are queued with later, so the test thread can wait for the dialog and
 * then answer or fill it. Each test closes the tabs it adds, calling saveDone first where the text
 * was changed and not saved, so the close does not stop on a question.
 */
package com.pelsavex;

import static com.pelsavex.App.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.fife.rsta.ui.search.FindToolBar;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.rtextarea.SearchContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Lua editor: new, save, open, find, replace, go to line, the close question, completion and
 * folding.
 */
class EditorTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    static _1FCPLuaEditor selected() {
        return onEdt(() -> editors().getSelectedEditor());
    }

    @Test
    void newSaveAndOpenScripts() throws Exception {
        // Counts are checked against the number of tabs before the click, so tabs already open do
        // not matter.
        int tabs = onEdt(() -> editors().getTabCount());
        onEdt(() -> button("CreateANewLuaScript").doClick());
        assertEquals(tabs + 1, (int) onEdt(() -> editors().getTabCount()));
        _1FCPLuaEditor editor = selected();
        onEdt(() -> editor.setText("print('saved')\n"));
        // The file is chosen as "first" with no extension and is expected as first.lua, so the
        // save adds the .lua suffix.
        ImagesTest.choose("SaveToLuaFile", new File(WORK, "first"));
        File saved = new File(WORK, "first.lua");
        // The file is read only once the editor no longer reports a change, which marks the save
        // as done.
        waitFor(() -> !onEdt(editor::isChanged));
        assertEquals("print('saved')\n", Files.readString(saved.toPath()));
        assertEquals("first.lua", onEdt(() -> editors().getTitleAt(editors().getSelectedIndex())));

        File other = new File(WORK, "second.lua");
        Files.writeString(other.toPath(), "local x = 1\n");
        ImagesTest.choose("OpenALuaScriptFile", other);
        waitFor(() -> onEdt(() -> editors().getTabCount() == tabs + 2));
        assertEquals("local x = 1\n", onEdt(() -> selected().getText()));
        onEdt(() -> {
            editors().closeCurrentEditorTab();
            editors().closeCurrentEditorTab();
        });
    }

    @Test
    void findReplaceAndGoToLine() {
        // A null path, cast to pick the String overload, gives a tab named find.lua with no file
        // behind it.
        _1FCPLuaEditor editor = onEdt(() -> editors().addTabEx("find.lua", (String) null));
        try {
            onEdt(() -> editor.setText("a = 1\nb = a\nc = a\n"));
            onEdt(() -> button("FindingText").doClick());
            assertTrue(onEdt(() -> find(wnd, FindToolBar.class, t -> true).isShowing()));

            // In "a = 1\nb = a\nc = a\n" each line takes six characters, so from caret 2 the next
            // "a" forward is the one at offset 10 on the second line.
            onEdt(() -> editor.setCaretPosition(2));
            onEdt(() -> editors().searchEvent(new SearchEvent(this, SearchEvent.Type.FIND, new SearchContext("a"))));
            assertEquals(10, (int) onEdt(editor::getSelectionStart));

            SearchContext all = new SearchContext("a");
            // Replace all shows a message box, so it is queued; answer presses OK and returns the
            // box's text, which counts the three a's replaced by z.
            later(() -> editors().searchEvent(new SearchEvent(this, SearchEvent.Type.REPLACE_ALL, withReplace(all))));
            assertTrue(answer(JOptionPane.OK_OPTION).contains("3 occurrences replaced"));
            assertEquals("z = 1\nb = z\nc = z\n", onEdt(() -> editor.getText()));

            later(() -> button("GoToLine").doClick());
            JDialog d = waitDialog(x -> find(x, JTextField.class, f -> true) != null);
            onEdt(() -> {
                find(d, JTextField.class, f -> true).setText("3");
                find(d, JButton.class, b -> b.getText().contains("OK")).doClick();
            });
            waitFor(() -> !d.isShowing());
            assertEquals(12, (int) onEdt(editor::getCaretPosition));
        } finally {
            onEdt(() -> {
                editor.saveDone();
                editors().closeCurrentEditorTab();
            });
        }
    }

    /**
     * Sets z as the replacement on the given context and returns the same object, so it can be
     * built inline inside a search event.
     */
    static SearchContext withReplace(SearchContext c) {
        c.setReplaceWith("z");
        return c;
    }

    @Test
    void closingAChangedScriptAsksAndDiscardFreesTheFile() throws Exception {
        File f = new File(WORK, "ask.lua");
        Files.writeString(f.toPath(), "x = 1\n");
        _1FCPLuaEditor editor = onEdt(() -> editors().addTabEx(f.getName(), f.getAbsolutePath()));
        onEdt(() -> editor.setText("x = 2\n"));
        assertTrue(onEdt(() -> editors().isFileOpened(f)));

        // Closing a changed tab asks a modal question, so the close is queued; answering No leaves
        // the tab in place and the file still counted as open.
        later(() -> editors().closeCurrentEditorTab());
        answer(JOptionPane.NO_OPTION);
        assertTrue(onEdt(() -> editors().indexOfComponent(editor.getTextScroll()) >= 0));
        assertTrue(editors().isOpenedFileName(f.getAbsolutePath()));

        later(() -> editors().closeCurrentEditorTab());
        // Answering Yes discards the change, removes the tab and frees the file name.
        answer(JOptionPane.YES_OPTION);
        assertEquals(-1, (int) onEdt(() -> editors().indexOfComponent(editor.getTextScroll())));
        assertFalse(editors().isOpenedFileName(f.getAbsolutePath()));
    }

    @Test
    void completesLibraryNamesAndFoldsBlocks() throws Exception {
        _1FCPLuaEditor editor = onEdt(() -> editors().addTabEx("fold.lua", (String) null));
        try {
            // The completion provider comes from a declared method reached by reflection with
            // access checks turned off, and is invoked on the event thread.
            Method m = _1FCPLuaEditor.class.getDeclaredMethod("createLuaCompletionProvider");
            m.setAccessible(true);
            CompletionProvider provider = (CompletionProvider) onEdt(() -> m.invoke(editor));
            onEdt(() -> {
                // With the caret at 9, the end of the nine characters "string.fo", the only
                // completion is string.format.
                editor.setText("string.fo");
                editor.setCaretPosition(9);
            });
            var names = onEdt(() -> provider.getCompletions(editor).stream().map(Completion::getReplacementText).toList());
            assertEquals(java.util.List.of("string.format"), names);

            onEdt(() -> {
                // The function holds the for loop, which holds the table braces, so there is one
                // top-level fold with one child that has one child; the if statement on a single
                // line adds no fold.
                editor.setText("function f()\n  for i = 1, 2 do\n    t = {\n      i }\n  end\nend\nif x then y() end\n");
                editor.getFoldManager().reparse();
            });
            assertEquals(1, (int) onEdt(() -> editor.getFoldManager().getFoldCount()));
            assertEquals(1, (int) onEdt(() -> editor.getFoldManager().getFold(0).getChildCount()));
            assertEquals(1, (int) onEdt(() -> editor.getFoldManager().getFold(0).getChild(0).getChildCount()));
        } finally {
            onEdt(() -> {
                editor.saveDone();
                editors().closeCurrentEditorTab();
            });
        }
    }
}
