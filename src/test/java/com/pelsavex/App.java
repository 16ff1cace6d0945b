/*
 * Starts the real program once per test JVM and gives tests small steps to drive it. start clears
 * a work folder, writes config.ini with a free port and loopback addresses, saves a generated
 * screenshot and runs main on it. It then polls until the window, its Lua state and one image tab
 * exist. Swing is always touched through onEdt, which runs a task on the event thread with a
 * 20-second limit. Reflection reaches private fields, and synthetic mouse and key events go
 * straight to the image view.
 */
package com.pelsavex;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.luaj.vm2.LuaValue;

/**
 * The running program, started once per test JVM as main() starts it, with its settings in the
 * test home folder; and the small moves a person makes on it.
 */
final class App {
    static final File HOME = new File(System.getProperty("user.home"));
    static final File WORK = new File(HOME, "work");
    /** 40 x 30 test screenshot: pixel (x, y) is 0xRRGGBB with R = 6x, G = 8y, B = 0x40. */
    static File image;
    /**
     * Set once by start and shared by all tests in the JVM.
     */
    static XXTColorPickerMainWnd wnd;

    /**
     * Synchronized and returns early once set, so the program starts only once however many tests
     * call it.
     */
    static synchronized XXTColorPickerMainWnd start() throws Exception {
        if (wnd != null) {
            return wnd;
        }
        WORK.mkdirs();
        // Only the entries directly in the work folder are deleted.
        for (File f : WORK.listFiles()) {
            f.delete();
        }
        int port;
        // Binding port 0 yields a port that is free at that moment; the socket is closed and the
        // number is written as the Singleton port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File config = new File(HOME, ".1fcp/config.ini");
        config.getParentFile().mkdirs();
        // The config file is overwritten, so each run starts from the same settings.
        Files.writeString(config.toPath(), "[Singleton]\nport = " + port + "\n"
                + "[Devices]\nbroadcastAddress = 127.0.0.1\n"
                + "[laf]\ncolor = light\n");
        // jdk.net.hosts.file makes the JDK resolve names from that file. Writing the machine's
        // hostname, read from the hostname command, lets lookups of the local name succeed without
        // DNS.
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) {
            String name = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
            Files.writeString(new File(hosts).toPath(), "127.0.1.1 " + name + "\n127.0.0.1 localhost\n");
        }
        image = new File(WORK, "shot.png");
        ImageIO.write(testImage(), "png", image);
        XXTColorPickerMainWnd.main(new String[]{image.getPath()});
        // Polled from the test thread until the window is showing and its Lua state exists.
        waitFor(() -> XXTColorPickerMainWnd.sharedWnd != null && XXTColorPickerMainWnd.sharedWnd.isShowing()
                && XXTColorPickerMainWnd.sharedWnd.getTheLuaState() != null);
        wnd = XXTColorPickerMainWnd.sharedWnd;
        waitFor(() -> onEdt(() -> images().getTabCount() == 1));
        return wnd;
    }

    static BufferedImage testImage() {
        BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                bi.setRGB(x, y, (6 * x) << 16 | (8 * y) << 8 | 0x40);
            }
        }
        return bi;
    }

    static int color(int x, int y) {
        // Same formula as testImage: color(10, 5) is 60 << 16 | 40 << 8 | 0x40 = 0x3C2840. At most
        // x 39 gives 234 and y 29 gives 232, so both channels fit in a byte.
        return (6 * x) << 16 | (8 * y) << 8 | 0x40;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Class<?> c = owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Unlike field, this looks only in the owner's own class.
     */
    static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static _1FCPTabbedImageScrollPane images() {
        return field(wnd, "tabbedImageScrollPane");
    }

    static _1FCPTabbedLuaEditorPane editors() {
        return field(wnd, "luaEditors");
    }

    /** Runs on the event thread; a modal dialog that stays open fails the test with its text. */
    static <T> T onEdt(Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        // On the event thread the task runs directly, since queuing it and then waiting would
        // block forever.
        if (EventQueue.isDispatchThread()) {
            f.run();
        } else {
            EventQueue.invokeLater(f);
        }
        try {
            return f.get(20, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            // A timeout usually means a modal dialog is holding the event thread. Disposing it
            // frees the thread for later tests, and its text becomes the failure message.
            JDialog d = dialog(x -> true);
            String text = d == null ? "event thread busy" : describe(d);
            if (d != null) {
                d.dispose();
            }
            throw new AssertionError("blocked by: " + text);
        } catch (Exception e) {
            // An ExecutionException carries the task's own exception as its cause, and that is the
            // one reported.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    static void onEdt(Runnable task) {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    /** Queues an action that opens a modal dialog, without waiting for it. */
    static void later(Runnable task) {
        // Waiting through onEdt would hang until its timeout, because the modal dialog keeps the
        // queued task from finishing.
        EventQueue.invokeLater(task);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 50 ms on the calling thread and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static JDialog dialog(Predicate<JDialog> which) {
        for (Window w : Window.getWindows()) {
            // Returns the first match in Window.getWindows order.
            if (w instanceof JDialog && w.isShowing() && which.test((JDialog) w)) {
                return (JDialog) w;
            }
        }
        return null;
    }

    static JDialog waitDialog(Predicate<JDialog> which) {
        JDialog[] found = new JDialog[1];
        // A one-element array carries the match out of the lambda.
        waitFor(() -> (found[0] = dialog(which)) != null);
        return found[0];
    }

    static String describe(JDialog d) {
        // A null title prints as "null".
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle()));
        JOptionPane pane = find(d, JOptionPane.class, p -> true);
        if (pane != null) {
            sb.append(": ").append(pane.getMessage());
        }
        return sb.toString();
    }

    /** Answers the open option pane with the given option (JOptionPane.YES_OPTION, ...). */
    static String answer(int option) {
        JDialog d = waitDialog(x -> find(x, JOptionPane.class, p -> true) != null);
        // The text is read before answering, since the dialog closes once the value is set.
        String text = describe(d);
        onEdt(() -> {
            JOptionPane pane = find(d, JOptionPane.class, p -> true);
            // Setting the value makes a JOptionPane dialog hide itself; the wait below confirms
            // that it did.
            pane.setValue(option);
        });
        waitFor(() -> !d.isShowing());
        return text;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> which) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && which.test((T) c)) {
                return (T) c;
            }
            if (c instanceof Container) {
                T t = find((Container) c, type, which);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The button whose tooltip holds the text of the string key. */
    static AbstractButton button(String key) {
        String tip = _1FCPUtils._LANG(key);
        // The tree is searched on the event thread; the match only has to contain the text, not
        // equal it.
        AbstractButton b = onEdt(() -> find(wnd, AbstractButton.class,
                x -> x.getToolTipText() != null && x.getToolTipText().contains(tip)));
        if (b == null) {
            fail("no button for " + key);
        }
        return b;
    }

    static LuaValue lua(String code) {
        // load compiles the chunk in the shared state and call runs it on the event thread, giving
        // its first return value.
        return onEdt(() -> wnd.getTheLuaState().load(code).call());
    }

    static Component imageView() {
        return onEdt(() -> images().getSelectedImageScroll().getImageView());
    }

    /** Moves the mouse over image pixel (x, y) at the current zoom. */
    static void hover(int x, int y) {
        mouse(MouseEvent.MOUSE_MOVED, x, y, 0, 0, 0);
    }

    static void mouse(int id, double x, double y, int modifiers, int clicks, int button) {
        Component view = imageView();
        onEdt(() -> {
            // Image coordinates are multiplied by the zoom, with one extra pixel above scale 2:
            // scale 4 and x = 3 give view x 13. At scale 2 or less no pixel is added.
            double s = wnd.getImageScale();
            view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), modifiers,
                    (int) (x * s) + (s > 2 ? 1 : 0), (int) (y * s) + (s > 2 ? 1 : 0), clicks, false, button));
        });
    }

    static void key(Component target, int keyCode, int modifiers) {
        // Only a KEY_PRESSED event is sent, with no typed character and no release.
        onEdt(() -> target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                modifiers, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    static void key(int keyCode, int modifiers) {
        key(imageView(), keyCode, modifiers);
    }

    static String clipboard() {
        // The clipboard is read on the event thread and gives "" when it holds no text.
        return onEdt(_1FCPUtils::readPasteboard);
    }

    private App() {
    }
}
