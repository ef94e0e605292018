/*
 * Tests the app end to end against a MockWebServer that answers requests in the order its
 * responses were enqueued. Each test enqueues responses, signs in by writing FamilyPrefs directly,
 * then starts MainActivity and works the screen through ComposeScreen. skipLoad and takeBody pull
 * the recorded requests in the same order, so the first one taken is the initial state load. The
 * offline test swaps in a second server on the same port to pass from unreachable to reachable.
 */
package com.evtetec.family

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.evtetec.family.data.FamilyPrefs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FamilyAppTest : ComposeScreen() {
    private val server = MockWebServer()
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.shutdown()

    /**
     * Texts come after the defaulted parameters, so callers pass both nulls by position; messages
     * get ids 0, 1 and so on, all with the robot role.
     */
    private fun state(checkin: JSONObject? = null, locationRequest: JSONObject? = null, vararg texts: String) =
        MockResponse().setBody(
            JSONObject().put("ok", true).put(
                "state",
                JSONObject()
                    .put("robotName", "小安")
                    .put("messages", JSONArray(texts.mapIndexed { i, t -> JSONObject().put("id", i).put("role", "robot").put("text", t) }))
                    .put("reminders", JSONArray().put(JSONObject().put("time", "08:00").put("title", "吃降压药")))
                    .put("checkin", checkin ?: JSONObject.NULL)
                    .put("locationRequest", locationRequest ?: JSONObject.NULL),
            ).toString(),
        )

    private fun start(signedIn: Boolean = true) {
        if (signedIn) {
            // Stored without a trailing slash.
            FamilyPrefs(context).server = server.url("/").toString().trimEnd('/')
            FamilyPrefs(context).token = "t1"
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun takeBody(): JSONObject = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())

    private fun skipLoad(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    @Test
    fun setupNeedsTokenThenSavesCareLinkAndShowsState() {
        start(signedIn = false)
        waitForText("开始使用")
        click("开始使用")
        waitForText("请填写服务器地址和长辈 Token")

        server.enqueue(state(null, null, "早上好，今天感觉怎么样？"))
        type(0, server.url("/").toString().trimEnd('/'))
        type(1, "https://care.example/care/abc123?from=sms")
        click("开始使用")
        waitForText("早上好，今天感觉怎么样？")
        assertTrue(shows("小安") && shows("08:00  吃降压药"))
        // The token is the path segment of the care link, with the query dropped, and the state
        // load uses it in its path.
        assertEquals("/api/care/elder/abc123", skipLoad().path)
        assertEquals("abc123", FamilyPrefs(context).token)
    }

    @Test
    fun typedMessageIsPostedAndServerErrorShown() {
        server.enqueue(state())
        server.enqueue(state(null, null, "我想散步", "好呀，注意安全"))
        // A 400 with an error body proves the server answered, so the message is shown as an error
        // and not queued.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"消息不能为空"}"""))
        start()
        waitForText("小安")
        skipLoad()
        type(0, "我想散步")
        click("发送")
        waitForText("好呀，注意安全")
        val body = takeBody()
        assertEquals("message", body.getString("action"))
        assertEquals("我想散步", body.getString("text"))
        assertTrue(!body.has("mood"))

        type(0, "再说一句")
        click("发送")
        waitForText("消息不能为空")
        assertEquals(0, FamilyPrefs(context).pendingCount())
    }

    @Test
    fun checkInQuickReplySendsMood() {
        server.enqueue(state(JSONObject().put("prompt", "今天吃药了吗？").put("missed", true)))
        server.enqueue(state())
        start()
        waitForText("今天吃药了吗？")
        // A missed check-in also shows that the child has been notified.
        assertTrue(shows("孩子已经收到提醒"))
        skipLoad()
        // The quick reply posts both a mood and a fixed text.
        click("需要关心")
        waitFor("check-in closed") { !shows("今天吃药了吗？") }
        val body = takeBody()
        assertEquals("unwell", body.getString("mood"))
        assertEquals("我有点不舒服。", body.getString("text"))
    }

    @Test
    fun offlineMessagesAreKeptThenResentInOrder() {
        server.enqueue(state())
        start()
        waitForText("小安")
        skipLoad()
        val port = server.port
        // With the server stopped, each send fails to connect and is queued.
        server.shutdown()
        type(0, "第一条")
        click("发送")
        waitForText("1 条消息会在联网后自动发送")
        type(0, "第二条")
        click("发送")
        waitForText("2 条消息会在联网后自动发送")
        assertEquals(listOf("第一条", "第二条"), FamilyPrefs(context).pendingMessages().map { it.text })

        val again = MockWebServer()
        // The 500 answers the third message, which shows "busy", sets the screen online and leaves
        // the queue at two.
        again.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":"busy"}"""))
        repeat(3) { again.enqueue(state()) }
        again.start(port)
        type(0, "第三条")
        click("发送")
        waitForText("busy")
        waitFor("online with the queue") { shows("正在联网补发 2 条消息") }
        // Reloading gets one state response, then the two queued messages get one each, in queue
        // order.
        click("立即补发")
        waitFor("queue sent") { FamilyPrefs(context).pendingCount() == 0 }
        // Skips the third message's post and the reload.
        again.takeRequest()
        again.takeRequest()
        assertEquals("第一条", JSONObject(again.takeRequest().body.readUtf8()).getString("text"))
        assertEquals("第二条", JSONObject(again.takeRequest().body.readUtf8()).getString("text"))
        again.shutdown()
    }

    @Test
    fun allowedLocationIsPostedForTheRequest() {
        server.enqueue(state(null, JSONObject().put("id", 7)))
        server.enqueue(state())
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The simulated fix becomes the newest cached GPS position that sendLocation reads.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47; time = 1 })
        start()
        waitForText("家人想确认您的位置")
        skipLoad()
        click("允许")
        waitForText("位置已发送给家人")
        val body = takeBody()
        assertEquals("location", body.getString("action"))
        // The request id 7 from the loaded state is sent back with the position.
        assertEquals(7L, body.getLong("requestId"))
        assertEquals(31.23, body.getDouble("latitude"), 1e-9)
        assertEquals(121.47, body.getDouble("longitude"), 1e-9)
    }

    @Test
    fun locationWithoutPermissionAsksAndSendsNothing() {
        server.enqueue(state(null, JSONObject().put("id", 7)))
        start()
        waitForText("家人想确认您的位置")
        skipLoad()
        click("允许")
        waitFor("permission request") { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Without the permission, no location request reaches the server.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun leavingClearsSettingsAndReturnsToSetup() {
        server.enqueue(state())
        start()
        waitForText("小安")
        // Queued directly, so logging out must clear the stored queue as well as the token.
        FamilyPrefs(context).enqueueMessage("留着的")
        click("退出")
        waitForText("开始使用")
        assertEquals("", FamilyPrefs(context).token)
        assertEquals(0, FamilyPrefs(context).pendingCount())
    }
}
