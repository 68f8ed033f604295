/*
 * Builds one shared Retrofit ParkitiApi service on a lazily created OkHttp client. Its interceptor
 * adds a close header and retries some requests on I/O failure. Both values are created on the
 * first access of service.
 */
package com.example.parkiti

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ParkitiApiClient {
    // Only GET requests and the login endpoints are retried on I/O failures.
    private fun executeWithRetry(chain: Interceptor.Chain): Response {
        // With the connection pool keeping zero idle connections, closing after each exchange
        // means no connection is reused between requests or attempts.
        val request = chain.request().newBuilder()
            .header("Connection", "close")
            .build()
        val resource = request.url.queryParameter("resource")
        val safeToRetry = request.method == "GET" ||
            resource in setOf("auth", "customer-login")
        val attempts = if (safeToRetry) 3 else 1
        var lastError: IOException? = null

        repeat(attempts) { attempt ->
            try {
                return chain.proceed(request)
            } catch (error: IOException) {
                lastError = error
                if (attempt < attempts - 1) {
                    // Linear backoff: 350 ms after the first failure and 700 ms after the second.
                    // The third failure is rethrown without waiting. The sleep blocks OkHttp's
                    // calling thread.
                    Thread.sleep(350L * (attempt + 1))
                }
            }
        }

        throw lastError ?: IOException("Connexion interrompue")
    }

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
            .addInterceptor(Interceptor { chain -> executeWithRetry(chain) })
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()
    }

    val service: ParkitiApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("parkiti.api.url") ?: API_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ParkitiApi::class.java)
    }
}
