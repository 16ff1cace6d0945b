// Plain stand-in for the phone's automation daemon, which cannot run here: it answers the requests
// the program makes (device id, screenshot, syntax check, file upload, run, stop, encrypt, and the
// UDP device search) on loopback only. Scripts are compiled with LuaJ but never run.
//
// Start: PhoneStandIn [port (46952)] [screen.png] [root folder (./phone)]
package phonestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.lib.jse.JsePlatform;

public class PhoneStandIn {
    public static final int UDP_PORT = 46953;

    private final HttpServer http;
    private final DatagramSocket udp;
    private final File screen;
    private final File root;
    public final String deviceId;
    /** The last script started with /spawn and its spawn_args header, and whether it runs. */
    public volatile String spawned;
    public volatile String spawnArgs;
    public volatile boolean running;

    public PhoneStandIn(int port, File screen, File root) throws IOException {
        this.screen = screen;
        this.root = root;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        deviceId = "standin-" + http.getAddress().getPort();
        http.createContext("/deviceid", ex -> reply(ex, 200, deviceId.getBytes(StandardCharsets.UTF_8)));
        http.createContext("/snapshot", this::snapshot);
        http.createContext("/check_syntax", ex -> {
            String error = compileError(body(ex));
            reply(ex, 200, (error == null ? new JSONObject().put("code", 0)
                    : new JSONObject().put("code", 1).put("detail", error)).toString().getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/write_file", ex -> {
            JSONObject req = new JSONObject(body(ex));
            File f = new File(root, req.getString("filename"));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), Base64.getMimeDecoder().decode(req.getString("data")));
            ok(ex);
        });
        http.createContext("/spawn", ex -> {
            spawnArgs = ex.getRequestHeaders().getFirst("spawn_args");
            spawned = body(ex);
            running = true;
            ok(ex);
        });
        http.createContext("/stopLua", ex -> {
            boolean was = running;
            running = false;
            reply(ex, 200, (was ? "ok" : "fail").getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/encript", this::encrypt);
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), UDP_PORT));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public PhoneStandIn start() {
        http.start();
        Thread t = new Thread(this::answerSearches, "stand-in udp");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    /** The compiled form of a script that /encript returns; strip drops the debug information. */
    public static byte[] compile(String script, boolean strip) throws IOException {
        Prototype p = JsePlatform.standardGlobals().compilePrototype(new StringReader(script), "script");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DumpState.dump(p, out, strip);
        return out.toByteArray();
    }

    private static String compileError(String script) throws IOException {
        try {
            compile(script, true);
            return null;
        } catch (LuaError e) {
            return e.getMessage();
        }
    }

    private void snapshot(HttpExchange ex) throws IOException {
        BufferedImage img = ImageIO.read(screen);
        String query = ex.getRequestURI().getQuery();
        int orient = query != null && query.matches(".*orient=[12].*") ? query.replaceAll(".*orient=([12]).*", "$1").charAt(0) - '0' : 0;
        if (orient != 0) {
            // home on the right: the picture turns a quarter to the left; on the left, to the right
            BufferedImage turned = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    if (orient == 1) {
                        turned.setRGB(y, img.getWidth() - 1 - x, img.getRGB(x, y));
                    } else {
                        turned.setRGB(img.getHeight() - 1 - y, x, img.getRGB(x, y));
                    }
                }
            }
            img = turned;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        reply(ex, 200, out.toByteArray());
    }

    private void encrypt(HttpExchange ex) throws IOException {
        String args = ex.getRequestHeaders().getFirst("args");
        boolean strip = args == null || !new JSONObject(args).optBoolean("no_strip");
        try {
            reply(ex, 200, compile(body(ex), strip));
        } catch (LuaError e) {
            reply(ex, 400, new JSONObject().put("code", 1).put("message", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers {"ip","port"} requests from this machine, at the address they name. */
    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                JSONObject req = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                InetAddress to = InetAddress.getByName(req.getString("ip"));
                if (!p.getAddress().isLoopbackAddress() || !to.isLoopbackAddress()) {
                    continue;
                }
                byte[] answer = new JSONObject().put("ip", "127.0.0.1").put("port", port()).put("devname", "stand-in")
                        .put("deviceid", deviceId).put("tsversion", "1.0").toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(answer, answer.length, to, req.getInt("port")));
            } catch (Exception e) {
                if (!udp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void ok(HttpExchange ex) throws IOException {
        reply(ex, 200, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 46952;
        File screen = new File(args.length > 1 ? args[1] : "screen.png");
        File root = new File(args.length > 2 ? args[2] : "phone");
        PhoneStandIn s = new PhoneStandIn(port, screen, root).start();
        System.out.println("phone stand-in on 127.0.0.1:" + s.port() + " (UDP " + UDP_PORT + "), device id " + s.deviceId);
    }
}
