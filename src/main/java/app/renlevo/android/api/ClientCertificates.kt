package app.renlevo.android.api

import app.renlevo.android.model.ServerConfig
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/** Client certificates (.p12 / .pfx bundles) for servers that ask for one (mutual TLS). */
object ClientCertificates {
    /** True when [bundle] opens with [password] and holds a private key with its certificate. */
    fun importP12(bundle: InputStream, password: String): Boolean = runCatching {
        val store = load(bundle, password)
        store.aliases().toList().any { store.isKeyEntry(it) }
    }.getOrDefault(false)

    private fun load(bundle: InputStream, password: String): KeyStore =
        KeyStore.getInstance("PKCS12").apply { load(bundle, password.toCharArray()) }

    /** Presents the server's saved certificate, when it has one, on every TLS connection. */
    fun apply(builder: OkHttpClient.Builder, config: ServerConfig): OkHttpClient.Builder {
        val encoded = config.clientCertificate ?: return builder
        val password = config.certificatePassword.orEmpty()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(load(ByteArrayInputStream(Base64.getDecoder().decode(encoded)), password), password.toCharArray())
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(null as KeyStore?)
        }
        val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        return builder.sslSocketFactory(context.socketFactory, trust.trustManagers.first() as X509TrustManager)
    }
}
