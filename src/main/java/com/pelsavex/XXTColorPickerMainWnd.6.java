package com.pelsavex;
import com.owtelse.codec.Base64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;

import jscheme.JScheme;

import jsint.Procedure;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class XXTColorPickerMainWnd extends JFrame {

    public static XXTColorPickerMainWnd sharedWnd;
    XXTColorPickerMainWnd mainWnd;

    private _1FCPDeviceFinder deviceFinder;
    private String connectedDeviceIP = null;
    private int connectedDevicePort = 0;

    private HttpServer logServer = null;
    private static HttpServer singletonServer = null;
    /**
     * Holds 0 until createLogServer has bound a port.
     */
    private AtomicInteger logServerPort = new AtomicInteger(0);
    private String certPath;

    public static String[] runArgs;

    /**
     * Registers the Java procedures before loading scripts/init.scm so the script can call them
     * while it loads. mainWnd must be set before any logging procedure runs.
     */
    private void initSchemeState() throws FileNotFoundException{

        JScheme jscm = new JScheme();
        // Variadic procedures receive their arguments as one list in args[0]. concat joins the
        // items with no separator.
        jscm.setGlobalValue("concat", new Procedure(0, 100){
            @Override
            public Object apply(Object[] args) {
                StringBuilder sb = new StringBuilder();
                jsint.Pair jspr = (jsint.Pair)args[0];
                for(int i = 0; i < jspr.length(); i++){
                    sb.append(jspr.nth(i));
                }
                return sb.toString();
            }
        });

        jscm.setGlobalValue("log-newline", new Procedure(0, 0){
            @Override
            public Object apply(Object[] args) {
                mainWnd.print("\n");
                return null;
            }
        });

        jscm.setGlobalValue("log-write", new Procedure(1, 1){
            @Override
            public Object apply(Object[] args) {
                mainWnd.print(args[0].toString());
                return null;
            }
        });

        // Items are joined by tabs and the last one is followed by a newline, e.g. (log-print 1 2)
        // prints "1\t2\n".
        jscm.setGlobalValue("log-print", new Procedure(0, 100){
            @Override
            public Object apply(Object[] args) {
                StringBuilder sb = new StringBuilder();
                jsint.Pair jspr = (jsint.Pair)args[0];
                for(int i = 0; i < jspr.length(); i++){
                    sb.append(jspr.nth(i));
                    if (i != (jspr.length()-1)){
                        sb.append("\t");
                    }else{
                        sb.append("\n");
                    }
                }
                mainWnd.print(sb.toString());
                return null;
            }
        });
        jscm.load(new FileReader("scripts/init.scm"));
    }

    private byte[] writeMaxCompressedPng(BufferedImage subImage) throws IOException{

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try(ImageOutputStream imOut = ImageIO.createImageOutputStream(raw)){
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
            if(!writers.hasNext()){
                throw new IOException("No PNG writer available");
            }
            ImageWriter writer = writers.next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            if(param.canWriteCompressed()){
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(param.getCompressionTypes()[0]);
                // In the JDK PNG writer a lower quality asks for stronger deflate compression, so
                // 0f gives the smallest output. PNG stays lossless whatever the setting. A writer
                // that can't compress is used with its default parameters.
                param.setCompressionQuality(0f);
            }
            writer.setOutput(imOut);
            writer.write(null, new IIOImage(subImage, null, null), param);
            writer.dispose();
        }

        return stripPngAncillaryChunks(raw.toByteArray());
    }

    /**
     * Rewrites a PNG keeping only the IHDR, PLTE, IDAT, tRNS and IEND chunks, in their original
     * order. Each chunk's CRC covers only its own type and data. The stored CRC is therefore
     * copied unchanged and stays valid after neighbouring chunks are dropped.
     */
    private byte[] stripPngAncillaryChunks(byte[] pngBytes) throws IOException{

        try(DataInputStream in =
                    new DataInputStream(new ByteArrayInputStream(pngBytes));
            ByteArrayOutputStream bout =
                    new ByteArrayOutputStream(pngBytes.length);
            DataOutputStream out = new DataOutputStream(bout)){
            byte[] signature = new byte[8];
            in.readFully(signature);
            out.write(signature);
            // Reads chunk by chunk until IEND has been copied, and anything after IEND is ignored.
            // Input that ends before an IEND chunk makes readInt or readFully throw EOFException.
            while(true){
                int length = in.readInt();
                byte[] typeBytes = new byte[4];
                in.readFully(typeBytes);
                String type = new String(typeBytes, StandardCharsets.ISO_8859_1);
                byte[] data = new byte[length];
                in.readFully(data);
                int crc = in.readInt();
                if(isCriticalOrNeededChunk(type)){
                    out.writeInt(length);
                    out.write(typeBytes);
                    out.write(data);
                    out.writeInt(crc);
                }
                if("IEND".equals(type)){
                    break;
                }
            }
            return bout.toByteArray();
        }
    }

    /**
     * tRNS is ancillary in PNG but holds the transparency data, so dropping it would change how
     * the image looks. The other ancillary chunks carry nothing the pixels need.
     */
    private boolean isCriticalOrNeededChunk(String type){
        return "IHDR".equals(type) ||
                "PLTE".equals(type) ||
                "IDAT".equals(type) ||
                "IEND".equals(type) ||
                "tRNS".equals(type);
    }

    private void createLogServer(){
        boolean success = false;
        HttpServer hs = null;
        int boundPort = 0;
        while(!success){
            // Math.random() is in [0, 1), so values close to 1 give 41000 + 19000.99…, which
            // truncates to 60000. The port therefore falls in 41000..60000 inclusive. A port that
            // can't be bound just means another random try, and the loop never gives up.
            int port = (int)(41000.0 + Math.random() * 19001.0);
            try{
                hs = HttpServer.create(new InetSocketAddress(port), 1);
                success = true;
                boundPort = port;
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        logServer = hs;
        logServerPort.set(boundPort);

        System.out.println(boundPort);

        // The device-side nLog posts here and keeps using this server only while the reply is 200.
        // Any other status makes it restore the device's own nLog. The body is shown in the window
        // followed by a newline.
        hs.createContext("/nLog", new HttpHandler(){
            public void handle(HttpExchange httpExchange) throws IOException{
                InputStream is = httpExchange.getRequestBody();
                mainWnd.print(_1FCPUtils.readInputStreamString(is, "UTF-8") + "\n");
                String response = "ok";
                // "ok" is ASCII, so its character count equals the byte count passed to
                // sendResponseHeaders.
                httpExchange.sendResponseHeaders(200, response.length());
                OutputStream os = httpExchange.getResponseBody();
                os.write(response.getBytes());
                os.close();
            }
        });

        // Serves the bundled XXTDo.lua from the classpath, whereas init.scm is read relative to
        // the working directory.
        hs.createContext("/XXTDo.lua", new HttpHandler(){
            public void handle(HttpExchange httpExchange) throws IOException{
                byte[] response = _1FCPUtils.readInputStreamBytes(
                        XXTColorPickerMainWnd.class.getResourceAsStream("/scripts/XXTDo.lua"));
                httpExchange.getResponseHeaders().add("Content-type", "text/plain; charset=utf-8");
                httpExchange.sendResponseHeaders(200, response.length);
                OutputStream os = httpExchange.getResponseBody();
                os.write(response);
                os.close();
            }
        });

        hs.start();
    }

    /**
     * Any exception while creating the singleton server is handled as another instance already
     * holding it. Activation and the command-line files are passed on through
     * _1FCPSingletonServerKt, and this process exits with status 0. Otherwise the new server is
     * started.
     */
    private static void registerSingletonServer(){
        try {
            _1FCPSingletonServer singleton = new _1FCPSingletonServer(){
                @Override
                public void activeWindow() {
                    // Iconifying and then restoring brings an unfocused window back up; a focused
                    // one is left alone. sharedWnd must be assigned before these callbacks can
                    // run.
                    if (!sharedWnd.isFocused()) {
                        sharedWnd.setExtendedState(Frame.ICONIFIED);
                        sharedWnd.setExtendedState(Frame.NORMAL);
                    }
                }

                @Override
                public void openFiles(@NotNull File[] files) {
                    if (files == null) { $$$reportNull$$$0(0); }
                    for(File f : files){
                        sharedWnd.openFile(f);
                    }
                }

                private static void $$$reportNull$$$0(int i) {
                    String s = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "files", "com/pelsavex/XXTColorPickerMainWnd$43", "openFiles");
                    throw new IllegalArgumentException(s);
                }

            };
            singletonServer = singleton.getServer();
        } catch (Exception e) {
            try{
                _1FCPSingletonServerKt.activeWindow();
                // runArgs must be set before this point. With no arguments only the activation is
                // forwarded.
                if(runArgs.length > 0){
                    File[] files = new File[runArgs.length];
                    for(int i = 0; i < runArgs.length; i++){
                        files[i] = new File(runArgs[i]);
                    }
                    _1FCPSingletonServerKt.openFiles(files);
                }
            }catch(Exception ee){
                ee.printStackTrace();
            }
            System.exit(0);
        }
        singletonServer.start();
    }

    private void createDeviceFinder(){
        boolean success = false;
        while(!success){
            try{
                deviceFinder = new _1FCPDeviceFinder();
                while(true){
                    success = true;
                    deviceFinder.canEveryOneHearMe();
                    break;
                }
            }catch(SocketException e){
                e.printStackTrace();
            }catch(UnknownHostException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a map with "code" (an Integer) and "message". Codes below 1000 are HTTP statuses and
     * carry the response body as byte[]. 57024 (not authorized or connected), 57345, 57346 and
     * 57347 are local failure codes and carry a String. Callers must check the code before casting
     * "message" to byte[].
     */
    private HashMap<String, Object> XXTAPIPost(String api, HashMap<String, String> headers, byte[] contents){

        HashMap<String, Object> results = new HashMap<>();

        // These defaults are what callers get when TSCheckAuth fails.
        results.put("code", 57024);
        results.put("message", "device is not connected");
        if(!TSCheckAuth()){
            return results;
        }

        HttpURLConnection httpConn= null;
        try{
            httpConn = (HttpURLConnection)new URL(
                    String.format("http://%s:%d/%s", connectedDeviceIP, connectedDevicePort, api)
            ).openConnection();

            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(5000);
            httpConn.setUseCaches(false);

            if(null != headers){
                for(Map.Entry<String, String> e : headers.entrySet()){
                    httpConn.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            httpConn.setRequestProperty(
                    "contentType",
                    "UTF-8");
            httpConn.setRequestProperty(
                    "Content-Length",
                    String.format("%d", contents.length) );
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.connect();
            OutputStream out = httpConn.getOutputStream();
            out.write(contents);
            out.close();

            if (200 == httpConn.getResponseCode()) {
                InputStream is = httpConn.getInputStream();
                try{
                    byte[] results_ctx = _1FCPUtils.readInputStreamBytes(is);
                    results.put("code",httpConn.getResponseCode());
                    results.put("message", results_ctx);
                }catch (Exception e){
                    results.put("code", 57346);
                    results.put("message", e.getMessage());
                    e.printStackTrace();
                }finally {
                    is.close();
                }
            }else{
                // A non-200 status is still reported with its own code and the error body.
                InputStream es = httpConn.getErrorStream();
                try{
                    byte[] err_ctx = _1FCPUtils.readInputStreamBytes(es);
                    results.put("code", httpConn.getResponseCode());
                    results.put("message", err_ctx);
                }catch(Exception e){
                    results.put("code", 57347);
                    results.put("message", e.getMessage());
                    e.printStackTrace();
                }finally {
                    es.close();
                }
            }
        }catch(Exception e){
            results.put("code", 57345);
            results.put("message", e.getMessage());
            e.printStackTrace();
        }finally{
            try {
                httpConn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    @Nullable
    private JSONObject XXTAPIPostRJ(String api, HashMap<String, String> headers, byte[] contents){
        try {
            HashMap<String, Object> results = XXTAPIPost(api,headers,contents);
            // "code" is an Integer, so equals(200) compares by value. Returns null for any non-200
            // result or for a body that isn't a JSON object.
            if (!(results.get("code")).equals(200)) {
                return null;
            }
            byte[] ctx = (byte[]) results.get("message");
            return new JSONObject(new String(ctx, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The certificate and key are sent only when both files exist under certPath. A failure
     * reading them returns false before anything is posted. Success means a 200 reply whose JSON
     * "code" is 0.
     */
    private boolean SpawnScript(byte[] contents){

        File certfile = new File(certPath + "/cert.crt");
        File prikeyfile = new File(certPath + "/pri.key");

        HashMap<String, String> headers = new HashMap<>();
        if(certfile.exists() && prikeyfile.exists()){
            try {
                String cert = _1FCPUtils.readInputStreamString(new FileInputStream(certfile), "UTF-8");
                String prikey = _1FCPUtils.readInputStreamString(new FileInputStream(prikeyfile), "UTF-8");
                JSONObject spawnArgs = new JSONObject();
                spawnArgs.put("cert", cert);
                spawnArgs.put("prikey", prikey);
                headers.put("spawn_args", spawnArgs.toString());
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }
        JSONObject jsobj = XXTAPIPostRJ("spawn", headers, contents);
        try{
            return (null != jsobj)&&(jsobj.getInt("code"))==0;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Uploads under lua/scripts/ as Base64 inside a JSON body. Returns true only for a 200 reply
     * whose JSON "code" is 0. Every failure is logged and returns false.
     */
    private boolean XXTUploadScript(String filename, byte[] contents){
        if(!TSCheckAuth()){
            return false;
        }

        HttpURLConnection httpConn = null;
        try{
            JSONObject jso = new JSONObject();
            jso.put("filename", String.format("lua/scripts/%s", filename));
            jso.put("data", Base64.encode(contents));

            byte[] ctx = jso.toString().getBytes();
            httpConn =
                    (HttpURLConnection)new URL(
                            String.format("http://%s:%d/write_file", connectedDeviceIP, connectedDevicePort)
                    ).openConnection();

            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(5000);
            httpConn.setUseCaches(false);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("Content-Length", String.format("%d", ctx.length));
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.connect();
            OutputStream out = httpConn.getOutputStream();
            out.write(ctx);
            out.close();
            if ( 200 == httpConn.getResponseCode()){
                InputStream is = httpConn.getInputStream();
                try{
                    String res = _1FCPUtils.readInputStreamString(is, "UTF8");
                    jso = new JSONObject(res);
                    return jso.getInt("code") == 0;
                }catch(Exception e){
                    e.printStackTrace();
                    return false;
                }finally {
                    is.close();
                }
            }else {
                InputStream es = httpConn.getErrorStream();
                System.err.println(_1FCPUtils.readInputStreamString(es, "UTF-8"));
                es.close();
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally{
            try{
                httpConn.disconnect();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the Lua snippet that sends the device's nLog output to this machine's log server.
     * Returns "" when not authorized, when the device can't be reached within 2 seconds, or when
     * the socket isn't connected.
     */
    private String getNLogInjectionDefine(){
        if(!TSCheckAuth()){
            return "";
        }
        // The Lua text ends with "end, '", so appending the host address, "',", the port and ")"
        // closes the call, e.g. "...end, '<host>',45000)". The Lua side works on a deep copy of
        // _ENV. It returns its ip and port when nLog is called with no arguments, and setNLogIP
        // accepts a new port only in 1..65535.
        StringBuilder sb = new StringBuilder(
                "pcall(function(ip, port) " +
                        "\tlocal _OG = _G " +
                        "\tlocal _ENV = table.deep_copy(_ENV) " +
                        "\tlocal nLog_IP = ip " +
                        "\tlocal nLog_Port = port " +
                        "\tlocal O_nLog = _OG.nLog " +
                        "\tfunction _OG.setNLogIP(ip, port) " +
                        "\t\tnLog_IP = ip " +
                        "\t\tport = tonumber(port) or 0 " +
                        "\t\tif port > 0 and port < 65536 then " +
                        "\t\t\tnLog_Port = port " +
                        "\t\tend " +
                        "\tend " +
                        "\tfunction _OG.nLog(...) " +
                        "\t\tlocal orig_print_buffer = print.out() " +
                        "\t\tlocal out_tab = {} " +
                        "\t\tlocal argc = select('#', ...) if argc==0 then return nLog_IP, nLog_Port end" +
                        "\t\tfor i=1, argc do " +
                        "\t\t\tlocal argi = select(i, ...) " +
                        "\t\t\tif type(argi)=='string' then " +
                        "\t\t\t\targi = string.gsub(argi, '%[DATE%]', os.date('[%Y-%m-%d %H:%M:%S]')) " +
                        "\t\t\t\targi = string.gsub(argi, '%[LINE%]','['..tostring(debug.getinfo(2).currentline)..']') " +
                        "\t\t\t\tout_tab[#out_tab + 1] = argi " +
                        "\t\t\telseif type(argi)=='table' then " +
                        "\t\t\t\tout_tab[#out_tab + 1] = table.deep_print(argi) " +
                        "\t\t\telse " +
                        "\t\t\t\tout_tab[#out_tab + 1] = tostring(argi) " +
                        "\t\t\tend " +
                        "\t\tend " +
                        "\t\tprint.out() " +
                        "\t\tif orig_print_buffer~='' then " +
                        "\t\t\tprint(orig_print_buffer) " +
                        "\t\tend " +
                        "\t\tlocal out_str = table.concat(out_tab, \"\\t\") " +
                        "\t\tlocal c = http.post('http://'..nLog_IP..':'..tostring(nLog_Port)..'/nLog', 10, '{}', out_str) "+
                        "\t\tif (c==200) then " +
                        "\t\t\treturn true " +
                        "\t\telse " +
                        "\t\t\t_OG.nLog = O_nLog " +
                        "\t\t\tO_nLog(...) " +
                        "\t\t\treturn false " +
                        "\t\tend " +
                        "\tend " +
                        "end, '"
        );
        Socket sock = new Socket();
        try{
            sock.connect(new InetSocketAddress(connectedDeviceIP, connectedDevicePort),2000);
            // the local address of this connection is the one the device can reach us on
            if(sock.isConnected() && !sock.isClosed()){
                sb.append(sock.getLocalAddress().getHostAddress())
                        .append("',").append(logServerPort).append(")");
                return sb.toString();
            }
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
        return "";
    }

    /**
     * Sets the device's Lua path to filename under the fixed lua directory. Returns true only when
     * the reply is 200 and the body is exactly "ok".
     */
    private boolean TSSetLuaPath(String filename){

        if(!TSCheckAuth()){
            return false;
        }

        HttpURLConnection httpConn = null;
        try{
            byte[] contents = String.format(
                    "{\"path\":\"/var/mobile/Media/TouchSprite/lua/%s\"}",
                    filename
            ).getBytes("UTF-8");

            httpConn = (HttpURLConnection)new URL(
                    String.format("http://%s:%d/setLuaPath", connectedDeviceIP, connectedDevicePort)
            ).openConnection();
            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(2000);
            httpConn.setUseCaches(false);
            httpConn.setRequestProperty(
                    "Content-Length",
                    String.format("%d", contents.length));
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.connect();
            OutputStream out = httpConn.getOutputStream();
            out.write(contents);
            out.close();
            if (200 == httpConn.getResponseCode()){
                InputStream is = httpConn.getInputStream();
                if((_1FCPUtils.readInputStreamString(is, "UTF-8")).equals("ok")){
                    is.close();
                    return true;
                }else{
                    is.close();
                    return false;
                }
            }else {
                InputStream es = httpConn.getErrorStream();
                System.out.println(_1FCPUtils.readInputStreamString(es, "UTF-8"));
                es.close();
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally{
            try{
                if(null != httpConn) httpConn.disconnect();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the encrypted bytes from the device, or null when not authorized or on any failure.
     * Unlike SpawnScript, a failure reading the cert or key is only logged, and the request still
     * goes out without them.
     */
    private byte[] XXTEncript(String script) throws RuntimeException{
        if(!TSCheckAuth()){
            return null;
        }
        byte[] contents = script.getBytes(StandardCharsets.UTF_8);
        HashMap<String, String> headers = new HashMap<>();
        JSONObject args = new JSONObject();
        args.put("no_strip",true);

        File certfile = new File(certPath + "/cert.crt");
        File prikeyfile = new File(certPath + "/pri.key");
        if(certfile.exists() && prikeyfile.exists()){
            try {
                String cert = _1FCPUtils.readInputStreamString(new FileInputStream(certfile), "UTF-8");
                String prikey = _1FCPUtils.readInputStreamString(new FileInputStream(prikeyfile), "UTF-8");
                args.put("cert", cert);
                args.put("prikey", prikey);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        headers.put("args", args.toString());

        HashMap<String, Object> results = XXTAPIPost("encript", headers, contents);
        // code is never null here because XXTAPIPost always stores an Integer.
        Integer code = ((Integer)results.get("code"));
        if( code == 200 ){
            byte[] ctx = (byte[]) results.get("message");
            return ctx;
        }
        // Codes below 1000 are HTTP statuses with a byte[] body. The device's JSON code and
        // message are printed, or the raw body if it isn't JSON. Local failure codes (57024 and
        // up) return null without printing.
        if(code < 1000){
            byte[] ctx = (byte[]) results.get("message");
            String str = new String(ctx, StandardCharsets.UTF_8);
            try{
                JSONObject jso = new JSONObject(str);
                print(String.format("code(%d): %s", jso.getInt("code"), jso.getString("message")));
            }catch(Exception e){
                print(str);
            }
            print("\n");
        }
        return null;
    }
}
