// Stand-in for the remote config server, which can't be had here: an HTTPS server on 127.0.0.1:443 that answers
// a path with the JSON document it was given, or with a redirect to another path, and 404 otherwise.
package configserver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ConfigServer(keyStore: File, password: String) {
    private val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(KeyStore.getInstance(keyStore, password.toCharArray()), password.toCharArray())
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val (code, text) = routes[exchange.requestURI.path] ?: (404 to "")
            if (code == 302) exchange.responseHeaders.add("Location", text)
            val body = text.toByteArray()
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun answer(path: String, json: String) { routes[path] = 200 to json }

    fun redirect(path: String, location: String) { routes[path] = 302 to location }

    fun stop() = server.stop(0)
}
