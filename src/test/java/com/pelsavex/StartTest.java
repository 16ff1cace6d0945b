/*
 * Checks that the first start opened the test image. Then it launches a second headless JVM with
 * the same user.home and class path, passing the open image and a new second.png. The test expects
 * that process to exit with 0 and the running window to gain exactly one tab, named second.png. It
 * closes that tab again and reselects the first one.
 */
package com.pelsavex;

import static com.pelsavex.App.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starting with a file, and a second start handing its file to the running window.
 */
class StartTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    @Test
    void firstStartOpensItsFileAndSecondStartHandsItsFileOver() throws Exception {
        assertEquals(image.getAbsoluteFile(), onEdt(() -> images().getImageScrollAt(0).getOpenedFile().getAbsoluteFile()));

        File second = new File(WORK, "second.png");
        ImageIO.write(testImage(), "png", second);
        int tabs = onEdt(() -> images().getTabCount());
        // user.home points at the same HOME as this run, and the class path is the test's own.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + HOME.getAbsolutePath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), XXTColorPickerMainWnd.class.getName(), image.getPath(), second.getPath())
                .inheritIO().start();
        // The wait is capped at 60 seconds. If the process is still alive after that, exitValue
        // throws.
        p.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, p.exitValue());
        waitFor(() -> onEdt(() -> images().indexOfTab("second.png") >= 0));
        // The count rises by exactly one, so the image that is already open gets no second tab.
        assertEquals(tabs + 1, (int) onEdt(() -> images().getTabCount()));
        onEdt(() -> {
            images().closeTabAt(images().indexOfTab("second.png"));
            images().setSelectedIndex(0);
        });
    }
}
