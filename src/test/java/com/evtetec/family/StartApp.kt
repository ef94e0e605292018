package com.evtetec.family

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here, with Robolectric as Android's host: builds MainActivity, types -Dserver and -Dtoken
 * into the setup screen, presses 开始使用 and prints the loaded chat screen. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : ComposeScreen() {
    @Test
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForText("开始使用")
        type(0, System.getProperty("server"))
        type(1, System.getProperty("token"))
        click("开始使用")
        waitFor("the loaded chat screen") { shows("发送") && !shows("正在连接…") }
        nodes().flatMap { it.texts() }.forEach(::println)
    }
}
