/*
 * Builds code folds for an RSyntaxTextArea by scanning the tokens of every line in order. It keeps
 * one pointer to the innermost open fold. An opening keyword or '{' starts a child of it, or a new
 * top-level fold when none is open. A closing 'end', 'until' or '}' sets that fold's end and steps
 * back to its parent.
 */
package com.pelsavex;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenTypes;
import org.fife.ui.rsyntaxtextarea.folding.Fold;
import org.fife.ui.rsyntaxtextarea.folding.FoldParser;
import org.fife.ui.rsyntaxtextarea.folding.FoldType;

/**
 * Folds Lua blocks: function, if, for, while and do up to their end, repeat up to until, and
 * tables written over several lines. The "do" of a for or while loop belongs to the loop.
 */
public class LuaFoldParser implements FoldParser {
    @Override
    public List<Fold> getFolds(RSyntaxTextArea textArea) {
        List<Fold> folds = new ArrayList<>();
        // The innermost fold still open; null between top-level blocks.
        Fold current = null;
        // Set by for or while, so the next do is taken as part of that loop: in "for i = 1, n do
        // ... end" only the for opens a fold, and the end closes it.
        boolean loopHeader = false;
        try {
            for (int line = 0; line < textArea.getLineCount(); line++) {
                // The walk stops at the first token that is not paintable, which ends the line's
                // token list.
                for (Token t = textArea.getTokenListForLine(line); t != null && t.isPaintable(); t = t.getNextToken()) {
                    boolean opens = false;
                    boolean closes = false;
                    // Only reserved-word tokens count, so "end" inside a string or comment token
                    // closes nothing.
                    if (t.getType() == TokenTypes.RESERVED_WORD) {
                        switch (t.getLexeme()) {
                            case "for", "while" -> {
                                opens = true;
                                loopHeader = true;
                            }
                            case "do" -> {
                                opens = !loopHeader;
                                loopHeader = false;
                            }
                            case "function", "if", "repeat" -> opens = true;
                            case "end", "until" -> closes = true;
                            default -> {
                            }
                        }
                    } else if (t.isSingleChar(TokenTypes.SEPARATOR, '{')) {
                        opens = true;
                    } else if (t.isSingleChar(TokenTypes.SEPARATOR, '}')) {
                        closes = true;
                    }
                    if (opens) {
                        if (current == null) {
                            current = new Fold(FoldType.CODE, textArea, t.getOffset());
                            folds.add(current);
                        } else {
                            current = current.createChild(FoldType.CODE, t.getOffset());
                        }
                    } else if (closes && current != null) {
                        current.setEndOffset(t.getOffset());
                        Fold parent = current.getParent();
                        // A block opened and closed on one line has nothing to fold.
                        if (current.isOnSingleLine() && !current.removeFromParent()) {
                            folds.remove(folds.size() - 1);
                        }
                        current = parent;
                    }
                }
            }
        } catch (BadLocationException e) {
            // On a bad offset the folds built so far are returned.
            e.printStackTrace();
        }
        return folds;
    }
}
