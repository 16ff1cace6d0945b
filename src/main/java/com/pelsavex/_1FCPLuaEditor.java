/*
 * Builds a Lua code editor tab. The constructor applies a light or dark RSyntaxTextArea theme
 * chosen from the main window's look-and-feel setting, sets the editing options, installs
 * auto-completion whose provider is filled by a bundled Lua script, and wraps the editor in a
 * scroll pane. Owners then attach the tab pane, the opened file and a change callback, which runs
 * on every key press and release. Save state is tracked by comparing the current text with a
 * snapshot taken in saveDone. The file name and path fall back to the title when no file is
 * attached.
 */
package com.pelsavex;

import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JTabbedPane;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.CompletionCellRenderer;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class _1FCPLuaEditor extends RSyntaxTextArea {
    private RTextScrollPane    textScroll;
    private JTabbedPane        tabbedPane;
    private File               openedFile;
    /**
     * Text as of the last saveDone call. It starts empty, so text loaded after construction counts
     * as changed until saveDone is called.
     */
    private String             lastText = "";
    private String             title = _1FCPUtils._LANG("Untitled");
    private Function1<_1FCPLuaEditor, Unit> notifyCallback;

    /**
     * Clones the syntax scheme and gives every non-null style the new font before installing the
     * copy, so token styles and the base font change together. A null font leaves everything as it
     * was.
     */
    public void setFontN(Font font) {
        if (font != null) {
            font = JBFont.create(font);
            SyntaxScheme ss = getSyntaxScheme();
            ss = (SyntaxScheme) ss.clone();
            for (int i = 0; i < ss.getStyleCount(); i++) {
                if (ss.getStyle(i) != null) {
                    ss.getStyle(i).font = font;
                }
            }
            setSyntaxScheme(ss);
            super.setFont(font);
        }
    }
    /**
     * Applies the font only when fontName exactly matches a family name the environment lists.
     * Otherwise the current font is kept and nothing is reported.
     */
    public void setFontByNameSize(String fontName, int fontSize)
    {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String fontNames[] = ge.getAvailableFontFamilyNames();
        for (String name : fontNames) {
            if (name.equals(fontName)) {
                setFontN(new Font(fontName, Font.PLAIN, fontSize));
                return;
            }
        }
    }

    public _1FCPLuaEditor() throws IOException {
        // The theme must be applied first, because the font set below replaces the theme's
        // 16-point base font with 14-point Monospaced.
        if (XXTColorPickerMainWnd.lafColor.equals("dark")) {
            loadThemeConf("/org/fife/ui/rsyntaxtextarea/themes/monokai.xml");
        } else {
            loadThemeConf("/org/fife/ui/rsyntaxtextarea/themes/default-alt.xml");
        }
        setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_LUA);
        setFontByNameSize("Monospaced", 14);
        setTabSize(4); // indent
        setAutoIndentEnabled(true);
        setCodeFoldingEnabled(true);
        setAntiAliasingEnabled(true);
        setPaintTabLines(true);
        setBracketMatchingEnabled(true);

        revalidate();
        CompletionProvider provider = createLuaCompletionProvider();           // 设置自定义的补全信息
        AutoCompletion ac = createLuaAutoCompletion(provider);
        ac.install(this);

        revalidate();
        // The scroll pane returned by getTextScroll holds this editor as its view.
        textScroll = new RTextScrollPane(this);
        // Firing the callback on both press and release lets it also see the text after the key's
        // edit has been applied. Exceptions from the callback are printed and swallowed, so a
        // failing callback does not interrupt typing.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (notifyCallback != null) {
                    try {
                        notifyCallback.invoke(_1FCPLuaEditor.this);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
            @Override
            public void keyReleased(KeyEvent e) {
                if (notifyCallback != null) {
                    try {
                        notifyCallback.invoke(_1FCPLuaEditor.this);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        });
    }

    public RTextScrollPane getTextScroll() {
        return textScroll;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public File getOpenedFile() {
        return openedFile;
    }
    public void setOpenedFile(File f) {
        openedFile = f;
    }

    public void setTabbedPane(JTabbedPane tp) {
        tabbedPane = tp;
    }

    /**
     * This is a plain string comparison, so undoing back to the saved text reports unchanged
     * again.
     */
    public boolean isChanged() {
        return !lastText.equals(getText());
    }
    public void saveDone() {
        lastText = getText();
    }

    public String getFileName() {
        if (openedFile != null) {
            return openedFile.getName();
        } else {
            return title;
        }
    }
    public String getAbsolutePath() {
        if (openedFile != null) {
            return openedFile.getAbsolutePath();
        } else {
            return title;
        }
    }

    public void setNotifyCallback(Function1<_1FCPLuaEditor, Unit> callback) {
        notifyCallback = callback;
    }

    /**
     * Reads a theme bundled on the classpath, replaces its base font and line-number size with
     * UI-scaled values, and applies it. An IOException is printed and rethrown, so the constructor
     * fails rather than continuing.
     */
    private void loadThemeConf(String conf) throws IOException {
        try {
            Theme theme = Theme.load(getClass().getResourceAsStream(conf));
            theme.baseFont = JBFont.create(new Font(Font.MONOSPACED, Font.PLAIN, 16));
            theme.lineNumberFontSize = JBUI.scaleFontSize(16);
            theme.apply(this);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private AutoCompletion createLuaAutoCompletion(CompletionProvider provider) {
        AutoCompletion ac = new AutoCompletion(provider);
        ac.setParameterAssistanceEnabled(true);
        ac.setAutoCompleteEnabled(true);
        ac.setAutoCompleteSingleChoices(false);
        ac.setListCellRenderer(new CompletionCellRenderer());
        ac.setShowDescWindow(true);
        // Popup sizes go through JBUI.scale so they follow the IDE's UI scale factor.
        ac.setChoicesWindowSize(JBUI.scale(400), JBUI.scale(300));
        ac.setDescriptionWindowSize(JBUI.scale(350), JBUI.scale(350));
        // 自动激活补全
        ac.setAutoActivationEnabled(true);
        //  注意这里有个 setAutoActivationDelay 设置
        ac.setAutoActivationDelay(100);
        return ac;
    }

    /**
     * Compiled init script shared by every editor and loaded at most once once it succeeds. If
     * loading fails it stays null, so the next editor tries again.
     */
    private static LuaValue editorIniter = null;

    private _1FCompletionProvider createLuaCompletionProvider() {
        _1FCompletionProvider provider = new _1FCompletionProvider();

        // 设置函数补全参数按钮
        provider.setParameterizedCompletionParams('(', ",", ')');

        // 开启自动补全触发
        provider.setAutoActivationRules(true, ".:");

        // The script is read as UTF-8 and compiled in the shared Lua state. Any failure is
        // ignored, and the provider is then returned with only the parameter and auto-activation
        // settings above.
        if (editorIniter == null) {
            Globals _G = _1FCPUtils.sharedLuaState();
            try {
                String data = _1FCPUtils.readInputStreamString(getClass().getResourceAsStream("/scripts/editor/init.lua"), "UTF-8");
                editorIniter = _G.load(data, "/scripts/editor/init.lua");
            } catch (Exception ignored) {
            }
        }
        if (editorIniter != null) {
            // The chunk receives the editor and provider as coerced Java objects, so the script
            // can add completions and change editor settings directly.
            editorIniter.call(CoerceJavaToLua.coerce(this), CoerceJavaToLua.coerce(provider));
        }
        return provider;
    }
}
