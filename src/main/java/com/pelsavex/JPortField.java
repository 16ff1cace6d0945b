/*
 * Text field for a port number: its document admits only digits, and only while the value stays
 * between 1 and 65535. PortCheckDocument.insertString checks the inserted characters, then the
 * whole resulting text, then the parsed value. A rejection beeps and starts a thread that flashes
 * the field red and fades it toward white. Gaining focus selects all text, so typing replaces the
 * current port.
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

public class JPortField extends JTextField {
    private static final long serialVersionUID = 8384787369612949227L;

    public JPortField() {
        super();

        // select all when get focused
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                JPortField.this.selectAll();
            }
        });
    }

    @Override
    protected Document createDefaultModel() {
        return new PortCheckDocument(this);
    }

    static class PortCheckDocument extends PlainDocument {
        private static final long serialVersionUID = -4170536906715361215L;
        /**
         * The owning field, which warning flashes.
         */
        private JPortField portField;

        class JComponentSetRedAndDismissHandler implements Runnable {
            private JComponent jc;

            public JComponentSetRedAndDismissHandler(JComponent jc) {
                super();
                this.jc = jc;
            }

            @Override
            public void run() {
                // Sets pure red first, then 255 steps raise green and blue from 0 to 254 with a 1
                // ms pause each. Each step is queued to the event thread, because this loop runs
                // on its own thread.
                EventQueue.invokeLater(() -> jc.setBackground(new Color(0xFF0000)));
                for (int i = 0; i < 255; ++i) {
                    try {
                        // An interrupted sleep is ignored and the fade continues.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                    final Color c = new Color(255, i, i);
                    EventQueue.invokeLater(() -> jc.setBackground(c));
                }
            }

        }

        public PortCheckDocument(JPortField jt) {
            super();
            this.portField = jt;
        }

        private void warning(JComponent jc) {
            // beep and flash if illegal text input
            Toolkit.getDefaultToolkit().beep();
            // A new thread per rejection keeps the event thread free during the fade, and quick
            // rejections overlap.
            Thread thread = new Thread(new JComponentSetRedAndDismissHandler(jc));
            thread.start();
        }

        @Override
        public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException {
            if (text == null) {
                return;
            }

            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                // Any non-digit in the inserted text, including a minus sign, a dot or a space,
                // rejects the whole insert.
                if (!Character.isDigit(Character.codePointAt(chars, i))) {
                    warning(portField);
                    return;
                }
            }

            // Validation checks the text as it will stand, with the insert placed at offset.
            String current = getText(0, getLength());

            String combined = current.substring(0, offset) + text + current.substring(offset);
            // trim strips only surrounding whitespace; the loop below still rejects any whitespace
            // inside.
            combined = combined.trim();

            if (combined.length() > 0) {
                char[] combinedChars = combined.toCharArray();
                String filtered = "";
                for (int i = 0; i < combinedChars.length; ++i) {
                    if (!Character.isDigit(Character.codePointAt(combinedChars, i))) {
                        warning(portField);
                        return;
                    }

                    filtered += combinedChars[i];
                }

                // A typed digit goes in only if the new value is in range. For example, "6553"
                // plus "6" gives 65536 and is refused, and "0" typed into an empty field is
                // refused because the value must be above 0.
                if (text.length() <= 1) {
                    int value = Integer.parseInt(filtered);
                    if (value > 65535 || value <= 0) {
                        warning(portField);
                    } else {
                        super.insertString(offset, text, attrs);
                    }
                } else {
                    // A paste keeps its longest prefix of two or more characters that fits; e.g.
                    // pasting 70000 into an empty field inserts 7000 and warns. A prefix too long
                    // for an int does not fit either.
                    int pasteEnd = offset + text.length();
                    for (int i = 0; i < text.length() - 1; ++i) {
                        int value;
                        try {
                            // A prefix that does not parse is skipped, just like one that is out
                            // of range.
                            value = Integer.parseInt(filtered.substring(0, pasteEnd - i) + filtered.substring(pasteEnd));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        if (value > 65535 || value <= 0) {
                            continue;
                        } else {
                            super.insertString(offset, text.substring(0, text.length() - i), attrs);
                            // i is the number of pasted characters dropped, and the warning marks
                            // that the paste was cut.
                            if (i != 0) {
                                warning(portField);
                            }
                            return;
                        }
                    }
                    warning(portField);
                }

            }
        }

    }
}
