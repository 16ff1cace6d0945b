/*
 * Runs the program's device jobs against a PhoneStandIn server on a free loopback port, which
 * serves a generated 30 x 40 screen and keeps uploaded files under WORK/phone. The Order(1) test
 * finds and connects to that server through the devices dialog, leaving the window connected for
 * the Order(2) tests. Private fields of the window and dialogs are read and written through field
 * and set. After each test every image tab but the first is closed, so a new screenshot shows as
 * the count reaching 2.
 */
package com.pelsavex;

import static com.pelsavex.App.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.sun.net.httpserver.HttpServer;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phonestandin.PhoneStandIn;

/**
 * The jobs that talk to the phone, against the phone stand-in on loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhoneTest {
    /**
     * Tests clear spawned and then read what a run puts in it; running is set before the stop
     * test.
     */
    static PhoneStandIn phone;
    static File root = new File(WORK, "phone");

    @BeforeAll
    static void startPhone() throws Exception {
        start();
        // a 30 x 40 portrait screen
        BufferedImage screen = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 30; x++) {
                // Red holds x and green holds y, so a pixel read back tells where it came from;
                // (29, 0) is 0x1D0000.
                screen.setRGB(x, y, x << 16 | y << 8);
            }
        }
        File f = new File(WORK, "screen.png");
        ImageIO.write(screen, "png", f);
        // Port 0 lets the system choose a free port, read later through port().
        phone = new PhoneStandIn(0, f, root).start();
    }

    @AfterAll
    static void stopPhone() {
        phone.stop();
    }

    @AfterEach
    void closeNewTabs() {
        onEdt(() -> {
            // Closes from the last tab down, so the indexes of the tabs still to close do not
            // shift.
            while (images().getTabCount() > 1) {
                images().closeTabAt(images().getTabCount() - 1);
            }
            images().setSelectedIndex(0);
        });
    }

    static String log() {
        // logEditor is reached through field; its text is the log the jobs write to.
        RSyntaxTextArea log = field(wnd, "logEditor");
        return onEdt(() -> log.getText());
    }

    static void clearLog() {
        onEdt(() -> button("ClearAllLogs").doClick());
    }

    static _1FCPLuaEditor editor(String title, String text) {
        return onEdt(() -> {
            _1FCPLuaEditor e = editors().addTabEx(title, (String) null);
            e.setText(text);
            return e;
        });
    }

    /**
     * saveDone before the close keeps the changed-script question from appearing.
     */
    static void closeEditor() {
        onEdt(() -> {
            editors().getSelectedEditor().saveDone();
            editors().closeCurrentEditorTab();
        });
    }

    /** Clicks the button, paints it at once, and tells whether it is enabled after that. */
    static boolean enabledAfterClickAndPaint(String key) {
        // Painting inside the same event-thread task as the click catches the button's state
        // before any queued work can run, so a false result means the click itself disabled it.
        AbstractButton b = button(key);
        return onEdt(() -> {
            b.doClick();
            b.paint(new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics());
            return b.isEnabled();
        });
    }

    static int closedPort() throws Exception {
        // Returns a port the system just handed out, with the socket already closed so nothing
        // here listens on it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    @Order(1)
    void screenshotWhileNotConnectedOpensDevicesWhichFindsAndConnects() throws Exception {
        // a packet that is not JSON does not stop the search
        DatagramSocket[] finderSockets = field(field(wnd, "deviceFinder"), "udp_socks");
        // One datagram holding the single byte x goes to each bound finder socket; null entries
        // are skipped.
        try (DatagramSocket out = new DatagramSocket()) {
            for (DatagramSocket s : finderSockets) {
                if (s != null) {
                    out.send(new DatagramPacket(new byte[]{'x'}, 1, s.getLocalSocketAddress()));
                }
            }
        }
        // Queued with later because the devices dialog is modal.
        later(() -> button("TakeAScreenshotFromTheConnectedDevice").doClick());
        JDialog d = waitDialog(x -> x instanceof _1FCPDevicesWnd);
        JTable table = field(d, "devicesTable");
        String port = String.valueOf(phone.port());
        int[] row = {-1};
        // Each pass refreshes, gives replies 400 ms to arrive, and looks for the row whose column
        // 3 is the server's port; the one-element array lets the lambda hand the row out.
        waitFor(() -> {
            onEdt(() -> ((JButton) field(d, "refreshButton")).doClick());
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            row[0] = onEdt(() -> {
                for (int r = 0; r < table.getRowCount(); r++) {
                    if (port.equals(String.valueOf(table.getValueAt(r, 3)))) {
                        return r;
                    }
                }
                return -1;
            });
            return row[0] >= 0;
        });
        // Selecting the row fills the address and port fields, which are checked next.
        onEdt(() -> table.setRowSelectionInterval(row[0], row[0]));
        JTextField portField = field(d, "portField");
        assertEquals("127.0.0.1", onEdt(() -> ((JTextField) field(d, "ipAddressField")).getText()));
        assertEquals(port, onEdt(() -> portField.getText()));

        // a closed port, no port, and a server that has no device id all fail to connect
        String logServer = String.valueOf(((AtomicInteger) field(wnd, "logServerPort")).get());
        // Each bad port ends in the error message, answered with OK, and the next try waits until
        // Connect is enabled again.
        for (String bad : new String[]{String.valueOf(closedPort()), "", logServer}) {
            onEdt(() -> portField.setText(bad));
            onEdt(() -> ((JButton) field(d, "connectButton")).doClick());
            assertTrue(answer(JOptionPane.OK_OPTION).contains(_1FCPUtils._LANG("UnableToConnectToDevice")));
            waitFor(() -> onEdt(() -> ((JButton) field(d, "connectButton")).isEnabled()));
        }
        assertTrue(d.isShowing());

        onEdt(() -> portField.setText(port));
        onEdt(() -> ((JButton) field(d, "connectButton")).doClick());
        waitFor(() -> !d.isShowing());
        JLabel label = field(wnd, "connectedDeviceLabel");
        // The label shows four spaces, the localized Connected, and address:port.
        assertEquals("    " + _1FCPUtils._LANG("Connected") + ": 127.0.0.1:" + port, onEdt(() -> label.getText()));
        // the screenshot asked for goes on after connecting
        waitFor(() -> onEdt(() -> images().getTabCount() == 2));
    }

    @Test
    @Order(2)
    void screenshotIsTurnedAndSavedAsTheSettingsSay() throws Exception {
        File shots = new File(WORK, "shots");
        // The folder is emptied first, so exactly one file is there after the shot.
        shots.mkdirs();
        for (File old : shots.listFiles()) {
            old.delete();
        }
        // The window's screenshot settings are set directly: orientation 1, saving on, into the
        // shots folder.
        onEdt(() -> {
            set(wnd, "shotOrien", 1);
            set(wnd, "shotNeedSave", true);
            set(wnd, "shotSavePath", shots.getPath());
        });
        try {
            onEdt(() -> button("TakeAScreenshotFromTheConnectedDevice").doClick());
            waitFor(() -> onEdt(() -> images().getTabCount() == 2));
            BufferedImage shot = onEdt(() -> images().getImageScrollAt(1).getBufferedImage());
            // The 30 x 40 screen turned a quarter becomes 40 wide, both in the tab and in the
            // saved file.
            assertEquals(40, shot.getWidth());
            // home on the right: the screen's top-right pixel (29, 0) comes to the top left
            assertEquals(29 << 16, shot.getRGB(0, 0) & 0xFFFFFF);
            File[] saved = shots.listFiles();
            assertEquals(1, saved.length);
            assertEquals(40, ImageIO.read(saved[0]).getWidth());
        } finally {
            // Saving is switched off again for the tests that follow.
            onEdt(() -> set(wnd, "shotNeedSave", false));
        }
    }

    @Test
    @Order(2)
    void windowAnswersWhileAScreenshotArrives() throws Exception {
        // a device that sends the headers at once and the picture only when told
        CountDownLatch headersSent = new CountDownLatch(1);
        CountDownLatch sendBody = new CountDownLatch(1);
        byte[] png = Files.readAllBytes(new File(WORK, "screen.png").toPath());
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/snapshot", ex -> {
            // The declared length goes out with the headers, and the body waits on sendBody.
            ex.sendResponseHeaders(200, png.length);
            headersSent.countDown();
            try {
                sendBody.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.getResponseBody().write(png);
            ex.close();
        });
        slow.start();
        // The connected port is swapped for the slow server's and restored in finally.
        int port = onEdt(() -> (Integer) field(wnd, "connectedDevicePort"));
        onEdt(() -> set(wnd, "connectedDevicePort", slow.getAddress().getPort()));
        try {
            onEdt(() -> button("TakeAScreenshotFromTheConnectedDevice").doClick());
            assertTrue(headersSent.await(10, TimeUnit.SECONDS));
            // The half-second sleep leaves the download waiting on the body; a round trip to the
            // event thread must still finish within a second, so the download does not hold that
            // thread.
            Thread.sleep(500);
            long t0 = System.currentTimeMillis();
            onEdt(() -> null);
            assertTrue(System.currentTimeMillis() - t0 < 1000);
            sendBody.countDown();
            waitFor(() -> onEdt(() -> images().getTabCount() == 2));
        } finally {
            // Counting down again frees the handler thread if an assertion failed before the body
            // was released.
            sendBody.countDown();
            onEdt(() -> set(wnd, "connectedDevicePort", port));
            slow.stop(0);
        }
    }

    @Test
    @Order(2)
    void syntaxCheckLogsTickOrCompilerMessage() {
        clearLog();
        editor("check.lua", "x = 1\n");
        try {
            onEdt(() -> button("CheckTheSyntaxOfTheCode").doClick());
            // Waiting for the button to be enabled again as well keeps the second check from being
            // clicked while the first still runs.
            waitFor(() -> log().contains("✔\n") && onEdt(() -> button("CheckTheSyntaxOfTheCode").isEnabled()));
            onEdt(() -> editors().getSelectedEditor().setText("x = = 1\n"));
            onEdt(() -> button("CheckTheSyntaxOfTheCode").doClick());
            waitFor(() -> log().contains("✘:"));
            // The log carries the compiler's text after the cross mark.
            assertTrue(log().contains("unexpected symbol"));
        } finally {
            closeEditor();
        }
    }

    @Test
    @Order(2)
    void runUploadsUnderTheTempNameAndStartsItButNotABadScript() throws Exception {
        editor("run.lua", "y = 2\n");
        try {
            phone.spawned = null;
            // The Run button is disabled as soon as it is clicked; the test then waits for the
            // start to reach the server and the button to be enabled again.
            assertFalse(enabledAfterClickAndPaint("RunningTheCodeOnTheDevice"));
            waitFor(() -> phone.spawned != null && onEdt(() -> button("RunningTheCodeOnTheDevice").isEnabled()));
            // The upload goes under lua/scripts with the temp name, and the started code ends with
            // a dofile of that path.
            assertEquals("y = 2\n", Files.readString(new File(root, "lua/scripts/XXTColorPicker-Temp-Test.lua").toPath()));
            assertTrue(phone.spawned.startsWith("pcall(function(ip, port)"));
            assertTrue(phone.spawned.endsWith("dofile(XXT_HOME_PATH..\"/lua/scripts/XXTColorPicker-Temp-Test.lua\")"));

            phone.spawned = null;
            clearLog();
            onEdt(() -> editors().getSelectedEditor().setText("y = = 2\n"));
            onEdt(() -> button("RunningTheCodeOnTheDevice").doClick());
            waitFor(() -> log().contains("✘:"));
            // A syntax error is logged and nothing is started.
            assertNull(phone.spawned);
        } finally {
            closeEditor();
        }
    }

    @Test
    @Order(2)
    void stopAnsweredOkReenablesRunAndOtherwiseLogsTheRejection() {
        editor("stop.lua", "");
        try {
            clearLog();
            // With running set, the stop is accepted, both buttons are enabled again and nothing
            // is logged; the next stop is rejected and the rejection is logged.
            phone.running = true;
            JButton stop = (JButton) button("StopsRunningCodeOnTheDevice");
            onEdt(() -> stop.doClick());
            waitFor(() -> onEdt(stop::isEnabled) && onEdt(() -> button("RunningTheCodeOnTheDevice").isEnabled()));
            assertEquals("", log());
            onEdt(() -> stop.doClick());
            waitFor(() -> log().contains(_1FCPUtils._LANG("TheRequestWasRejectedThereMayBeNoScriptRunningOnTheDevice")));
        } finally {
            closeEditor();
        }
    }

    @Test
    @Order(2)
    void encryptWritesTheDevicesBytesBesideTheScript() throws Exception {
        File script = new File(WORK, "enc.lua");
        Files.writeString(script.toPath(), "z = 3\n");
        onEdt(() -> {
            _1FCPLuaEditor e = editors().addTabEx("enc.lua", script.getAbsolutePath());
            e.setText("z = 3\n");
        });
        try {
            onEdt(() -> button("UseXXTouchOnTheDeviceToEncryptTheScript").doClick());
            File xxt = new File(WORK, "enc.xxt");
            waitFor(() -> xxt.length() > 0);
            // The encrypted file is written beside the script, enc.lua giving enc.xxt, with the
            // bytes compile gives for the same text.
            assertArrayEquals(PhoneStandIn.compile("z = 3\n", false), Files.readAllBytes(xxt.toPath()));

            clearLog();
            onEdt(() -> editors().getSelectedEditor().setText("z = = 3\n"));
            onEdt(() -> button("UseXXTouchOnTheDeviceToEncryptTheScript").doClick());
            // A syntax error shows up in the log as a line starting with code(1): .
            waitFor(() -> log().startsWith("code(1): "));

            onEdt(() -> editors().getSelectedEditor().setText("  \n"));
            onEdt(() -> button("UseXXTouchOnTheDeviceToEncryptTheScript").doClick());
            // Text of only blanks is refused with a message box, whose text is checked.
            String said = answer(JOptionPane.OK_OPTION);
            assertTrue(said.contains(_1FCPUtils._LANG("TheContentOfTheScriptToBeEncryptedCannotBeEmpty")), said);
        } finally {
            closeEditor();
        }

        editor(_1FCPUtils._LANG("Untitled"), "u = 4\n");
        try {
            // An untitled script has no file, so encrypting asks for one; choosing untitled gives
            // untitled.xxt.
            ImagesTest.choose("UseXXTouchOnTheDeviceToEncryptTheScript", new File(WORK, "untitled"));
            waitFor(() -> new File(WORK, "untitled.xxt").length() > 0);
        } finally {
            closeEditor();
        }
    }

    @Test
    @Order(2)
    void logServerShowsNLogAndServesXXTDo() throws Exception {
        clearLog();
        // logServerPort holds the port of the window's own HTTP server.
        int port = ((AtomicInteger) field(wnd, "logServerPort")).get();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/nLog").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("hello phone".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        // A POST to /nLog puts its body into the log as one line.
        waitFor(() -> log().equals("hello phone\n"));

        byte[] served = new URL("http://127.0.0.1:" + port + "/XXTDo.lua").openStream().readAllBytes();
        // /XXTDo.lua returns exactly the bundled resource of that name.
        assertArrayEquals(getClass().getResourceAsStream("/scripts/XXTDo.lua").readAllBytes(), served);
    }

    @Test
    @Order(2)
    void luaFunctionsReachTheDevice() throws Exception {
        // The device API is the plain http address of the connected server.
        assertEquals("http://127.0.0.1:" + phone.port(), lua("return getConnectedDeviceAPI()").tojstring());
        phone.spawned = null;
        // uploadScriptAndRun writes the code under lua/scripts with the given name and starts it,
        // and capture opens a screenshot tab.
        assertTrue(lua("return uploadScriptAndRun('w = 1', 'u.lua')").toboolean());
        assertEquals("w = 1", Files.readString(new File(root, "lua/scripts/u.lua").toPath()));
        assertTrue(phone.spawned.contains("/lua/scripts/u.lua"));
        lua("capture()");
        waitFor(() -> onEdt(() -> images().getTabCount() == 2));
    }
}
