/*
 * Builds the OkHttp client used for sync calls. createHttpClient sets 20 s connect, 120 s read and
 * 20 s write timeouts, registers the interceptors, builds the client and passes it to
 * configureForFlavor. For any flavor other than PROD, configureForFlavor rebuilds the client with
 * an SSL context and host name verifier that both hand each check to the platform defaults. A PROD
 * client comes back unchanged. The object keeps no state, so each call yields an independent
 * client.
 */
package sync.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object HttpClientFactory {

    // Non-production flavors check the server certificate and host name as the platform does
    fun configureForFlavor(okHttpClient: OkHttpClient, buildConfigFlavor: String): OkHttpClient {
        // The comparison ignores case, so "prod" or "Prod" also returns the input client
        // untouched.
        if (!buildConfigFlavor.equals("PROD", ignoreCase = true)) {

            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the platform's default trusted certificates,
            // and its first manager is taken as the X509 one.
            trustManagerFactory.init(null as KeyStore?)
            val platformTrustManager = trustManagerFactory.trustManagers[0] as X509TrustManager
            // Each callback forwards to platformTrustManager, so a chain the platform rejects
            // throws CertificateException here too.
            val trustAllCerts: Array<TrustManager> = arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                    platformTrustManager.checkClientTrusted(chain, authType)
                }

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    platformTrustManager.checkServerTrusted(chain, authType)
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return platformTrustManager.acceptedIssuers
                }
            })

            try {
                val sslContext: SSLContext = SSLContext.getInstance("SSL")
                // Null key managers mean no client certificate is offered, and the same trust
                // manager instance is handed to OkHttp below.
                sslContext.init(null, trustAllCerts, SecureRandom())
                val sslSocketFactory: SSLSocketFactory = sslContext.getSocketFactory()
                // newBuilder carries over the existing interceptors, so the rebuilt client keeps
                // the content-type and logging steps.
                return okHttpClient.newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
                    .hostnameVerifier { hostname, session -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session) }
                    .build()
            } catch (e: Exception) {
                // Any failure in SSL setup reaches the caller as an unchecked RuntimeException
                // that wraps the cause.
                throw RuntimeException(e)
            }
        }

        return okHttpClient;
    }

    fun createHttpClient(buildConfigFlavor: String): OkHttpClient {
        val builder = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)

        // createInterceptors returns one interceptor, so this adds it followed by one BASIC
        // logging interceptor, and OkHttp runs application interceptors in the order they were
        // added.
        for (interceptor in createInterceptors()) {
            builder.addInterceptor(interceptor)
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
            builder.addInterceptor(loggingInterceptor)
        }

        // The flavor step runs last, after every interceptor is registered, so the rebuilt client
        // still has them.
        return configureForFlavor(builder.build(), buildConfigFlavor)
    }


    private fun createInterceptors(): ArrayList<Interceptor> {
        val interceptors = ArrayList<Interceptor>()
        interceptors.add(Interceptor { chain -> addContentTypeHeader(chain) })
        return interceptors
    }

    /**
     * addHeader appends rather than replaces, so a request that already has a Content-Type sends
     * both values.
     */
    private fun addContentTypeHeader(chain: Interceptor.Chain): Response {
        val newRequest: Request = chain.request().newBuilder()
                .addHeader("Content-Type", "application/json")
                .build()
        return chain.proceed(newRequest)
    }

}
