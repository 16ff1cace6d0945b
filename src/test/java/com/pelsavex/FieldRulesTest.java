package com.pelsavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

/**
 * Input rules of the port and number fields, and PosColor's undefined and halo states.
 */
class FieldRulesTest {

    private static String type(JTextField field, String... inserts) throws BadLocationException {
        for (String s : inserts) {
            field.getDocument().insertString(field.getDocument().getLength(), s, null);
        }
        return field.getText();
    }

    @Test
    void portFieldTakesOnlyPortsFrom1To65535() throws Exception {
        assertEquals("", type(new JPortField(), "0"));
        assertEquals("", type(new JPortField(), "a"));
        assertEquals("8080", type(new JPortField(), "8", "0", "8", "0"));
        assertEquals("6553", type(new JPortField(), "6", "5", "5", "3", "6"));
        // A paste keeps its longest prefix that fits.
        assertEquals("7000", type(new JPortField(), "70000"));
        // A digit typed before the others is checked where it lands.
        JPortField port = new JPortField();
        port.setText("1000");
        port.getDocument().insertString(0, "9", null);
        assertEquals("1000", port.getText());
    }

    @Test
    void numberFieldKeepsSignDotAndRange() throws Exception {
        assertEquals("100", type(new JNumberTextField(0.0, 100.0), "1", "0", "0", "0"));
        assertEquals("", type(new JNumberTextField(0.0, 100.0), "-"));
        assertEquals("", type(new JNumberTextField(0.0, 100.0), "."));
        assertEquals("1.5", type(new JNumberTextField(0.0, 100.0), "1", ".", "5", "."));
        assertEquals("-5", type(new JNumberTextField(-10.0, 10.0), "-", "5", "0"));
        assertEquals("30", type(new JNumberTextField(0.0, 255.0), "300"));
        // With no bounds given, zero and negatives are numbers too.
        assertEquals("-0", type(new JNumberTextField(), "-", "0"));
        // A character typed before the others is checked where it lands.
        JNumberTextField number = new JNumberTextField(0.0, 200.0);
        number.setText("10");
        number.getDocument().insertString(0, "3", null);
        number.getDocument().insertString(0, ".", null);
        assertEquals("10", number.getText());
    }

    @Test
    void posColorUndefinedOnlyWhenEveryFieldIsMinusOne() {
        assertTrue(new PosColor(-1, -1, -1).isUndef());
        assertTrue(new PosColor(-1, -1, -1, -1, -1).isUndef());
        assertFalse(new PosColor(0, -1, -1).isUndef());

        PosColor p = new PosColor(3, 4, 0x123456);
        assertEquals(0x12, p.getR());
        p.setXYRGB(-1, -1, -1);
        assertTrue(p.isUndef());
        p.move(5, 6);
        assertTrue(p.isUndef());
        p.setXY(5, 6);
        assertFalse(p.isUndef());
    }

    @Test
    void haloPushesInvertedChannelsAwayFromGrey() {
        // r 200 inverts to 55 (72 from 127: 255), g 127 inverts to 128 (1 from 127: 0), b 0 to 255.
        assertEquals(0xFF00FF, new PosColor(0, 0, 200, 127, 0).getHaloRGB());
    }
}
