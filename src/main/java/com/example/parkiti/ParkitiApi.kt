/*
 * Declares the Retrofit endpoints of the backend. Every call goes to index.php and picks its
 * operation through the resource query parameter, which ParkitiApiClient also reads to decide on
 * retries. Authenticated calls take the full Authorization header value from the caller, and most
 * writes send an untyped map as the JSON body. Calls returning Response let the caller inspect the
 * HTTP status. Calls returning a parsed type such as ParkingResponse or LoginResponse throw on a
 * non-2xx reply under Retrofit's suspend rules.
 */
package com.example.parkiti

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ParkitiApi {
    @GET("index.php?resource=parkings")
    suspend fun getParkings(): ParkingResponse

    /**
     * Same resource as getParkings, sent with an Authorization header.
     */
    @GET("index.php?resource=parkings")
    suspend fun getParkingsAuthenticated(
        @Header("Authorization") authorization: String
    ): ParkingResponse

    /**
     * Retrofit drops a query parameter whose value is null, so null coordinates send the request
     * without that location field.
     */
    @GET("index.php?resource=parking-recommendations")
    suspend fun getParkingRecommendations(
        @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?
    ): ParkingRecommendationsApiResponse

    @GET("index.php?resource=parking-prediction")
    suspend fun getParkingPrediction(
        @Query("parking_id") parkingId: Int
    ): ParkingPredictionApiResponse

    /**
     * Wrapped in Response so a non-2xx status reaches the caller as a value instead of an
     * exception.
     */
    @GET("index.php?resource=wallet")
    suspend fun getWallet(
        @Header("Authorization") authorization: String
    ): Response<WalletApiResponse>

    @GET("index.php?resource=reservations")
    suspend fun getReservations(
        @Header("Authorization") authorization: String
    ): ReservationsResponse

    @GET("index.php?resource=my-reservations")
    suspend fun getMyReservations(
        @Header("Authorization") authorization: String
    ): ReservationsResponse

    @GET("index.php?resource=parking-ai-insights")
    suspend fun getParkingAiInsights(
        @Header("Authorization") authorization: String,
        @Query("parking_id") parkingId: Int
    ): ParkingAiInsightsApiResponse

    /**
     * The stats come back as an untyped map, so the caller reads both the status and loosely typed
     * fields.
     */
    @GET("index.php?resource=guardian-stats")
    suspend fun getGuardianStats(
        @Header("Authorization") authorization: String,
        @Query("parking_id") parkingId: Int,
        @Query("date") date: String
    ): Response<Map<String, Any>>

    @GET("index.php?resource=guards")
    suspend fun getGuards(): List<Map<String, Any>>

    @POST("index.php?resource=reservations")
    suspend fun createReservation(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    /**
     * Same body shape as createReservation, but no Authorization header is sent.
     */
    @POST("index.php?resource=reservations-public")
    suspend fun createReservationPublic(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=confirm-arrival")
    suspend fun confirmArrival(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=confirm-departure")
    suspend fun confirmDeparture(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=ratings")
    suspend fun createRating(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=parking-status")
    suspend fun updateParking(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    /**
     * Header-less counterpart of updateParking, on its own resource.
     */
    @POST("index.php?resource=parking-status-public")
    suspend fun updateParkingPublic(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=parking-update")
    suspend fun updateParkingDetails(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=parking-availability-history")
    suspend fun createAvailabilityHistory(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=parking")
    suspend fun createParking(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=manual-revenue")
    suspend fun recordManualRevenue(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    /**
     * String-only bodies need no wildcard suppression because String is final, so Kotlin emits no
     * wildcard for it.
     */
    @POST("index.php?resource=send-email-verification")
    suspend fun sendEmailVerificationCode(
        @Body body: Map<String, String>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=forgot-password")
    suspend fun requestPasswordReset(
        @Body body: Map<String, String>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=reset-password")
    suspend fun resetPassword(
        @Body body: Map<String, String>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=register")
    suspend fun register(@Body body: Map<String, String>): LoginResponse

    /**
     * auth and customer-login are the only POST resources the client retries on I/O failure;
     * register and verify-email are sent once.
     */
    @POST("index.php?resource=auth")
    suspend fun login(@Body body: Map<String, String>): LoginResponse

    @POST("index.php?resource=customer-login")
    suspend fun customerLogin(@Body body: Map<String, String>): LoginResponse

    @POST("index.php?resource=verify-email")
    suspend fun verifyEmail(@Body body: Map<String, String>): LoginResponse
}

/**
 * Default base URL, used only when the parkiti.api.url system property is unset. Retrofit requires
 * the trailing slash for relative paths like index.php.
 */
const val API_URL = "https://service.example/api/"

const val ADMIN_URL = "https://service.example/admin/"
