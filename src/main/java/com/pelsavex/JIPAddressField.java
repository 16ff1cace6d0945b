/*
 * Text field that rejects any insertion holding a character other than a digit or a dot. On a
 * rejected insertion it beeps and fades its background from red. It also selects its whole text
 * when it gains focus.
 */
package com.pelsavex;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field for an IPv4 address: like JPortField, it takes digits and dots only, and beeps and
 * flashes red at anything else.
 */
public class JIPAddressField extends JTextField {

    public JIPAddressField() {
        // Sized for 12 columns of text.
        super(12);

        // select all when get focused
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Selecting everything lets the next typed address replace the old one.
                JIPAddressField.this.selectAll();
            }
        });
    }

    @Override
    protected Document createDefaultModel() {
        return new PlainDocument() {
            @Override
            public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException {
                if (text == null) {
                    return;
                }
                for (char c : text.toCharArray()) {
                    if (c != '.' && !Character.isDigit(c)) {
                        warning();
                        return;
                    }
                }
                super.insertString(offset, text, attrs);
            }
        };
    }

    private void warning() {
        Toolkit.getDefaultToolkit().beep();
        // The fade runs on its own thread, so its sleeps never block the event thread; each color
        // change is queued onto the event thread.
        new Thread(() -> {
            EventQueue.invokeLater(() -> setBackground(new Color(0xFF0000)));
            // 255 steps of about 1 ms move the background from (255, 0, 0) to (255, 254, 254).
            for (int i = 0; i < 255; ++i) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
                // A fresh final copy per step, because the queued lambda runs later, after i has
                // moved on.
                final Color c = new Color(255, i, i);
                EventQueue.invokeLater(() -> setBackground(c));
            }
        }).start();
    }
}
