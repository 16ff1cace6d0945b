/*
 * Opens a generated PNG through the file chooser, then rotates, saves and zooms it with the
 * buttons above the image, closing its tab at the end. choose, which the other test classes also
 * use, drives any button that brings up a file chooser.
 */
package com.pelsavex;

import static com.pelsavex.App.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Opening, rotating, saving and zooming an image with the buttons above it.
 */
class ImagesTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    /** Clicks the button, then picks the file in the chooser it opens. */
    static void choose(String buttonKey, File file) {
        // Queued with later because the chooser dialog is modal; approveSelection then acts as the
        // approve button, and the test waits for the dialog to close.
        later(() -> button(buttonKey).doClick());
        JDialog d = waitDialog(x -> find(x, JFileChooser.class, c -> true) != null);
        onEdt(() -> {
            JFileChooser fc = find(d, JFileChooser.class, c -> true);
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
        waitFor(() -> !d.isShowing());
    }

    @Test
    void openRotateSaveAndZoom() throws Exception {
        File other = new File(WORK, "other.png");
        // A 20 x 10 image; the tab count of 2 after opening means one image tab was open before.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", other);
        choose("OpenAnImageFile", other);
        waitFor(() -> onEdt(() -> images().getTabCount() == 2));
        try {
            // Opening the same file again adds no tab and leaves its tab selected.
            choose("OpenAnImageFile", other);
            assertEquals(2, (int) onEdt(() -> images().getTabCount()));
            assertEquals("other.png", onEdt(() -> images().getTitleAt(images().getSelectedIndex())));

            onEdt(() -> button("RotateTheImage90DegreesToTheRight").doClick());
            // Rotating 90 degrees swaps the sides, so the 20-wide image becomes 10 wide.
            assertEquals(10, onEdt(() -> images().getSelectedImageScroll().getBufferedImage().getWidth()));

            choose("SaveToImageFile", new File(WORK, "saved"));
            // The name is given with no extension and the file appears as saved.png; it is read
            // only once it has bytes.
            waitFor(() -> new File(WORK, "saved.png").length() > 0);
            BufferedImage saved = ImageIO.read(new File(WORK, "saved.png"));
            assertEquals(10, saved.getWidth());
            assertEquals(20, saved.getHeight());

            double before = wnd.getImageScale();
            onEdt(() -> button("ViewZoomIn").doClick());
            double zoomed = wnd.getImageScale();
            assertTrue(zoomed > before);
            onEdt(() -> button("ViewZoomOut").doClick());
            // Zooming in and then out returns to the same scale within 1e-9.
            assertEquals(before, wnd.getImageScale(), 1e-9);

            var view = imageView();
            // A wheel rotation of -3 over the view zooms in, and the 1:1 button then sets the
            // scale to exactly 1.
            onEdt(() -> view.dispatchEvent(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                    0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -3)));
            assertTrue(wnd.getImageScale() > before);
            onEdt(() -> button("ViewUsing1To1Scaling").doClick());
            assertEquals(1.0, wnd.getImageScale(), 1e-9);
        } finally {
            onEdt(() -> images().closeTabAt(images().indexOfTab("other.png")));
        }
    }
}
