package com.pelsavex

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.URL

import org.json.JSONArray

abstract class _1FCPSingletonServer {
    val server: HttpServer

    init {
        // Binding to the loopback address makes the endpoint reachable only from this machine, and
        // a backlog of 0 leaves the queue size to the system default; create throws an IOException
        // if the port is already bound.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

        server.createContext("/active") { httpExchange ->
            activeWindow()
            httpReplyOK(httpExchange)
        }

        server.createContext("/openFiles") { httpExchange ->
            val inputStream = httpExchange.requestBody
            // The body must be a JSON array, decoded as UTF-8; malformed JSON throws inside the
            // handler before any reply is sent.
            val jsArray = JSONArray(_1FCPUtils.readInputStreamString(inputStream, "UTF-8"))
            // Each element must be a string, because getString throws otherwise.
            val files = Array<File>(jsArray.length()) { i -> File(jsArray.getString(i)) }
            openFiles(files)
            httpReplyOK(httpExchange)
        }
    }

    private fun httpReplyOK(httpExchange: HttpExchange) {
        val response = "ok"
        // The length counts chars, which equals the byte count only because "ok" is ASCII.
        httpExchange.sendResponseHeaders(200, response.length.toLong())
        val os: OutputStream = httpExchange.responseBody
        os.write(response.toByteArray())
        os.close()
    }

    abstract fun activeWindow()

    abstract fun openFiles(files: Array<File>)


}

/**
 * Both the server's bind address and the client URLs read this value, which falls back to 46999
 * when the config has none.
 */
var port: Int = _1FCPUtils.configOptInteger("Singleton", "port", 46999)

// Asks the already running instance on the local port to bring its window to front
fun activeWindow() {
    httpGet("http://127.0.0.1:$port/active")
}

// Hands the given files to the already running instance as a JSON array of absolute paths
fun openFiles(files: Array<File>) {
    val jsar = JSONArray()
    files.forEach { jsar.put(it.absolutePath) }
    httpPost("http://127.0.0.1:$port/openFiles", data = jsar.toString().toByteArray())
}

@Throws(MalformedURLException::class)
fun httpGet(url: String, queryStr: String = "", connectTimeout: Int = 200, readTimeout: Int = 200,
            headers: Array<Pair<String, String>>? = null): ByteArray? {
    val urlPath = String.format("%s?%s", url, queryStr)
    val httpConn = URL(urlPath).openConnection() as HttpURLConnection
    return try {
        // Timeouts are in milliseconds, so by default an absent peer is abandoned after 200 ms.
        httpConn.connectTimeout = connectTimeout
        httpConn.readTimeout = readTimeout
        httpConn.useCaches = false
        httpConn.doInput = true
        headers?.forEach { httpConn.setRequestProperty(it.first, it.second) }
        httpConn.connect()
        // A non-200 reply still returns its error body, while an exception such as a refused
        // connection or a timeout yields null.
        return if (200 == httpConn.responseCode) {
            _1FCPUtils.readInputStreamBytes(httpConn.inputStream)
        } else {
            _1FCPUtils.readInputStreamBytes(httpConn.errorStream)
        }
    } catch (e: Exception) {
        return null
    } finally {
        try {
            // This runs on both success and failure, and its own errors are only printed so they
            // never replace the result.
            httpConn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

@Throws(MalformedURLException::class)
fun httpPost(url: String, queryStr: String = "", data: ByteArray? = null,
             connectTimeout: Int = 200, readTimeout: Int = 200,
             headers: Array<Pair<String, String>>? = null): ByteArray? {
    val urlPath = String.format("%s?%s", url, queryStr)
    val httpConn = URL(urlPath).openConnection() as HttpURLConnection
    return try {
        httpConn.connectTimeout = connectTimeout
        httpConn.readTimeout = readTimeout
        httpConn.useCaches = false
        httpConn.doInput = true
        httpConn.doOutput = true
        headers?.forEach { httpConn.setRequestProperty(it.first, it.second) }
        httpConn.connect()
        // The body is written and closed before responseCode is read, because reading the code
        // completes the request.
        httpConn.outputStream.apply {
            data?.let { write(it) }
            close()
        }
        return if (200 == httpConn.responseCode) {
            _1FCPUtils.readInputStreamBytes(httpConn.inputStream)
        } else {
            _1FCPUtils.readInputStreamBytes(httpConn.errorStream)
        }
    } catch (e: Exception) {
        return null
    } finally {
        try {
            httpConn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
