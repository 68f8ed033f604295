package com.example.parkiti

import android.content.Context
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * One API server for the test JVM: ParkitiApiClient is a lazy singleton that reads parkiti.api.url
 * once, so each test swaps the handler instead of the server.
 */
object TestApi {
    @Volatile
    private var handler: (RecordedRequest) -> MockResponse = { json(404, """{"error":"RESOURCE_NOT_FOUND"}""") }
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return handler(request)
            }
        }
        start()
        System.setProperty("parkiti.api.url", url("/api/").toString())
    }

    fun serve(route: (RecordedRequest) -> MockResponse) {
        requests.clear()
        handler = route
    }

    /** The server's base, for photos served beside the API. */
    fun url(path: String): String = server.url(path).toString()

    fun requestsTo(resource: String): List<RecordedRequest> = requests.filter { it.resource == resource }
}

val RecordedRequest.resource: String? get() = requestUrl?.queryParameter("resource")

fun RecordedRequest.jsonBody(): JSONObject = JSONObject(body.clone().readUtf8())

fun json(code: Int, body: String): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/**
 * Runs the main looper until condition holds, letting network and IO threads finish meanwhile.
 */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(10)
    }
}

/**
 * Starts MainActivity with a stored session of that role, as after an earlier sign-in.
 */
fun startSignedIn(role: String, name: String = "Test User", token: String = "token-$role"): ActivityController<MainActivity> {
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("parkiti_data", Context.MODE_PRIVATE).edit()
        .putString("api_token", token)
        .putString("account_name", name)
        .putString("account_role", role)
        .putString("account_owner_key", "$role:$name")
        .putInt("session_role_version", 2)
        .commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}
