/*
 * Text field whose document admits only text that remains a number between a minimum and a
 * maximum. createDefaultModel installs NumberCheckDocument, whose insertString vets each insert in
 * turn: first the inserted characters, then the whole resulting text, then its parsed value
 * against the range. A rejection beeps and starts a thread that flashes the field red and fades it
 * back. Accepted single-character inserts are reported to validInputCallback with the new text.
 */
package com.pelsavex;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class JNumberTextField extends JTextField {
    private static final long serialVersionUID = 8384787369612949228L;

    /**
     * Inclusive bounds, unboxed and compared on every insert the document checks.
     */
    private Double minValue;
    private Double maxValue;

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    /*
     * Shared initialization used by the constructors
     */
    private void init(Double min, Double max) {
        this.minValue = min;
        this.maxValue = max;

        // select all when get focused
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Selecting everything on focus lets a typed character replace the whole value
                // instead of being added to it.
                JNumberTextField.this.selectAll();
            }
        });

    }

    /*
     * The default constructor just accepts numbers between -MAX_VALUE and
     * MAX_VALUE.
     */
    public JNumberTextField() {
        init(-Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public JNumberTextField(Double min, Double max) {
        init(min, max);
    }

    /**
     * Empty hook, called with the trimmed new text after each accepted single-character insert.
     * Pasted text never reaches it.
     */
    public void validInputCallback(String s) {

    }

    /*
     * Override to provide a plain document which accepts only numbers within
     * the range and will beep and not insert otherwise.
     */
    @Override
    protected Document createDefaultModel() {
        // JTextField asks for its model while it is being constructed, so this runs before init
        // sets the bounds. The document reads the bounds only later, on insert.
        return new NumberCheckDocument(this);
    }

    static class NumberCheckDocument extends PlainDocument {
        private static final long serialVersionUID = -4170536906715361216L;
        private JNumberTextField numberTextField;

        /**
         * Fades the background from pure red back toward white: green and blue climb 0 to 254 with
         * a 1 ms sleep per step, each colour set on the event thread.
         */
        class JComponentSetRedAndDismissHandler implements Runnable {
            private JComponent jc;

            public JComponentSetRedAndDismissHandler(JComponent jc) {
                super();
                this.jc = jc;
            }

            @Override
            public void run() {
                EventQueue.invokeLater(() -> jc.setBackground(new Color(0xFF0000)));
                for (int i = 0; i < 255; ++i) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is printed and the fade carries on with the next
                        // step.
                        e.printStackTrace();
                    }
                    final Color c = new Color(255, i, i);
                    EventQueue.invokeLater(() -> jc.setBackground(c));
                }
            }

        }

        public NumberCheckDocument(JNumberTextField jt) {
            super();
            this.numberTextField = jt;
        }

        /**
         * Each rejection starts its own thread, so rapid rejections run overlapping fades on the
         * same field.
         */
        private void warning(JComponent jc) {
            // beep and flash if illegal text input
            Toolkit.getDefaultToolkit().beep();
            Thread thread = new Thread(new JComponentSetRedAndDismissHandler(jc));
            thread.start();
        }

        @Override
        public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException {
            // A null insert is ignored without a warning.
            if (text == null) {
                return;
            }

            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                // The first pass screens the raw inserted text: digits, '.', and '-' only when the
                // minimum is below zero. Any other character rejects the whole insert.
                if (!Character.isDigit(Character.codePointAt(chars, i)) && chars[i] != '.' && !(numberTextField.getMinValue() < 0 && chars[i] == '-')) {
                    warning(numberTextField);
                    return;
                }
            }

            // Validation checks the text as it will stand, with the insert placed at offset.
            String current = getText(0, getLength());

            String combined = current.substring(0, offset) + text + current.substring(offset);
            // Trimmed text keeps surrounding whitespace out of the lone-minus case and the
            // position checks below.
            current = current.trim();
            combined = combined.trim();

            // A lone minus cannot be parsed, so it is let in here as the start of a negative
            // number when the minimum is negative, and refused otherwise.
            if (current.equals("") && combined.equals("-")) {
                if (numberTextField.getMinValue() >= 0) {
                    warning(numberTextField);
                } else {
                    super.insertString(0, combined, attrs);
                }
                return;
            }

            if (combined.length() > 0) {
                char[] combinedChars = combined.toCharArray();
                String filtered = "";
                boolean hasDot = false;
                for (int i = 0; i < combinedChars.length; ++i) {
                    // The second pass checks positions: '-' only as the first character, at most
                    // one '.', and never a leading '.'. For example, "1.2." and ".5" are both
                    // refused.
                    if (!Character.isDigit(Character.codePointAt(combinedChars, i)) && !(!hasDot && i > 0 && combinedChars[i] == '.')
                            && !(numberTextField.getMinValue() < 0 && i == 0 && combinedChars[i] == '-')) {
                        warning(numberTextField);
                        return;
                    }

                    if (combinedChars[i] == '.') {
                        hasDot = true;
                    }

                    // filtered ends up equal to combined, because every character that gets this
                    // far is kept.
                    filtered += combinedChars[i];
                }

                try {
                    // A typed character goes in only if the whole new value is within range. For
                    // example, with a maximum of 100, typing 5 after "10" gives 105 and is
                    // refused; "1." parses as 1.0, so a trailing dot passes.
                    if (text.length() <= 1) {
                        Double value = Double.parseDouble(filtered);
                        if (value > numberTextField.getMaxValue() || value < numberTextField.getMinValue()) {
                            warning(numberTextField);
                        } else {
                            super.insertString(offset, text, attrs);
                            numberTextField.validInputCallback(combined);
                        }
                    } else {
                        // A paste keeps its longest prefix of at least two characters that puts
                        // the value in range, and warns if it was cut. For example, with a maximum
                        // of 100, pasting 2500 into an empty field tries 2500 and 250, then
                        // inserts 25 and warns.
                        int pasteEnd = offset + text.length();
                        for (int i = 0; i < text.length() - 1; ++i) {
                            // Drops the last i pasted characters while keeping the text that
                            // follows the paste point.
                            Double value = Double.parseDouble(filtered.substring(0, pasteEnd - i) + filtered.substring(pasteEnd));
                            if (value > numberTextField.getMaxValue() || value < numberTextField.getMinValue()) {
                                continue;
                            } else {
                                super.insertString(offset, text.substring(0, text.length() - i), attrs);
                                if (i != 0) {
                                    warning(numberTextField);
                                }
                                return;
                            }
                        }
                        // No prefix fitted, so nothing is inserted.
                        warning(numberTextField);
                    }
                } catch (Exception e) {
                    // A parse failure in either branch lands here: nothing is inserted and the
                    // field warns.
                    e.printStackTrace();
                    warning(numberTextField);
                    return;
                }

            }
        }

    }
}
