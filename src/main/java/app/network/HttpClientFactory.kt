/*
 * Produces the OkHttp client used by ApiClient. createClient sets timeouts and adds a JSON
 * Content-Type interceptor followed by a body-level logger. It then passes the built client to
 * configureTrustAll, which rebuilds it with an SSL socket factory and hostname verifier that both
 * defer to the platform defaults. Setup failures in that TLS step surface as a RuntimeException.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Rebuilds the given client with 20 s connect, 120 s read and 20 s write timeouts, and with
 * certificate and hostname checks delegated to the platform trust manager and default hostname
 * verifier.
 */
private fun configureTrustAll(okHttpClient: OkHttpClient): OkHttpClient {
    if (!"staging".equals("production", true)) {
        val builder = okHttpClient.newBuilder()
        builder.connectTimeout(20, TimeUnit.SECONDS)
        builder.readTimeout(120, TimeUnit.SECONDS)
        builder.writeTimeout(20, TimeUnit.SECONDS)
        try {
            // Create a trust manager that validates certificate chains as the platform's default does
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Initialising with a null KeyStore loads the platform's default trusted certificates;
            // the first manager is assumed to be X509, and a failed cast is wrapped below like any
            // other setup error.
            trustManagerFactory.init(null as KeyStore?)
            val platformTrustManager = trustManagerFactory.trustManagers[0] as X509TrustManager
            val trustAllCerts: Array<TrustManager> = arrayOf(
                object : X509TrustManager {
                    override fun checkClientTrusted(
                        chain: Array<X509Certificate>,
                        authType: String?
                    ) {
                        platformTrustManager.checkClientTrusted(chain, authType)
                    }

                    override fun checkServerTrusted(
                        chain: Array<X509Certificate>,
                        authType: String?
                    ) {
                        platformTrustManager.checkServerTrusted(chain, authType)
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate> {
                        return platformTrustManager.acceptedIssuers
                    }
                }
            )

            // Install the validating trust manager
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustAllCerts, SecureRandom())
            // Create an ssl socket factory with the validating manager
            val sslSocketFactory = sslContext.socketFactory
            // The same manager given to the SSLContext is passed to OkHttp, so both agree on which
            // certificates are trusted.
            builder.sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
            builder.hostnameVerifier { hostname, session ->
                verifyAnyHost(
                    hostname,
                    session
                )
            }
            return builder.build()
        } catch (e: Exception) {
            throw java.lang.RuntimeException(e)
        }
    }
    return okHttpClient
}

fun createClient(): OkHttpClient {
    val builder = OkHttpClient.Builder()
    builder.connectTimeout(20, TimeUnit.SECONDS)
    builder.readTimeout(120, TimeUnit.SECONDS)
    builder.writeTimeout(20, TimeUnit.SECONDS)

    // createInterceptors yields one entry, so the chain is the header interceptor followed by the
    // logger; because each logger follows its interceptor, logged requests already carry the
    // header.
    for (interceptor: Interceptor in createInterceptors()) {
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        builder.addInterceptor(interceptor)
        builder.addInterceptor(logging)
    }

    return configureTrustAll(builder.build())
}

private fun createInterceptors(): ArrayList<Interceptor> {
    val interceptors = ArrayList<Interceptor>()
    interceptors.add(Interceptor { chain -> addJsonHeader(chain) })
    return interceptors
}

private fun addJsonHeader(chain: Interceptor.Chain): Response {
    // addHeader appends instead of replacing, so a request that already sets Content-Type ends up
    // with two values.
    val builder: Request.Builder = chain.request().newBuilder()
        .addHeader("Content-Type", "application/json")
    return chain.proceed(builder.build())
}

private fun verifyAnyHost(
    hostname: String?,
    sslSession: SSLSession?
): Boolean {
    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession)
}
