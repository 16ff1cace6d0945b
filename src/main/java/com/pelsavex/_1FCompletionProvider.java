package com.pelsavex;

import org.fife.ui.autocomplete.DefaultCompletionProvider;

/**
 * The Lua editor's completion provider: the entered text also takes '.' and ':', so "string.fo"
 * completes to the library function and not to the bare "fo".
 */
public class _1FCompletionProvider extends DefaultCompletionProvider {
    @Override
    protected boolean isValidChar(char ch) {
        return super.isValidChar(ch) || ch == '.' || ch == ':';
    }
}
