package dev.zenrilia.flixquest_v2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private class Reply : MethodChannel.Result {
        var value: Any? = "none"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error:$errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    @Test
    fun runtimeChannelAnswersIsLoaded() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.RUNTIME_CHANNEL, MethodCall("isLoaded"), reply)
        assertEquals(false, reply.value)
    }
}
