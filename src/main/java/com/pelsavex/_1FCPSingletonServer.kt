package com.pelsavex

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

import org.json.JSONArray

abstract class _1FCPSingletonServer {
    val server: HttpServer

    init {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

        server.createContext("/active") { httpExchange ->
            activeWindow()
            httpReplyOK(httpExchange)
        }

        server.createContext("/openFiles") { httpExchange ->
            val inputStream = httpExchange.requestBody
            val jsArray = JSONArray(_1FCPUtils.readInputStreamString(inputStream, "UTF-8"))
            val files = Array<File>(jsArray.length()) { i -> File(jsArray.getString(i)) }
            openFiles(files)
            httpReplyOK(httpExchange)
        }
    }

    private fun httpReplyOK(httpExchange: HttpExchange) {
        val response = "ok"
        httpExchange.sendResponseHeaders(200, response.length.toLong())
        val os: OutputStream = httpExchange.responseBody
        os.write(response.toByteArray())
        os.close()
    }

    abstract fun activeWindow()

    abstract fun openFiles(files: Array<File>)


}
