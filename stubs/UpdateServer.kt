// Stand-in for the update server (https://updates.example/check-update.php), which can't be had
// here. It serves, over HTTPS on this machine, the JSON that UpdateManager.checkForUpdates reads,
// built from what it is started with. stubs/hosts points updates.example at 127.0.0.1 and the build
// (tools/PrepareAndroid.java) makes its key and the trust store the app's JVM is given.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(private val status: Int, private val body: String) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("target/stub/server.p12").use { keys.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, PASSWORD)
        // SunJSSE's server side breaks once Robolectric has installed Conscrypt: serve with Conscrypt
        val ssl = SSLContext.getInstance("TLS", "Conscrypt")
        ssl.init(keyManagers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/check-update.php") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        /** Serves {"data": Version} with the given version, as the real server answers. */
        fun serving(versionName: String, force: Boolean, url: String, message: String) =
            UpdateServer(200, JSONObject().put("data", JSONObject()
                .put("version_code", 1)
                .put("version_name", versionName)
                .put("force_update", force)
                .put("update_url", url)
                .put("update_message", message)).toString())
    }
}
