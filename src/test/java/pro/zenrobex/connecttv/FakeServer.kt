/*
 * Gives tests a local HTTP server whose answers are set per API path and which records every
 * request together with its body. start installs the dispatcher, starts the server and sets the
 * connecttv.site and connecttv.updates system properties to its base URL, so it has to run before
 * anything reads those properties. idleUntil lets a test wait on the main looper while network
 * threads finish, and qrText reads back the QR code an ImageView shows.
 */
package pro.zenrobex.connecttv

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Test side of the server: a MockWebServer that answers each `/app/api/` path (query left off)
 * from [replies], 404 otherwise, and keeps what it was sent. Starting it points `Api` and `AppUpdater` at it.
 */
class FakeServer {
    val server = MockWebServer()
    val replies = ConcurrentHashMap<String, MockResponse>()
    /**
     * Each entry pairs a request with its body, read once here because reading consumes the body
     * buffer.
     */
    val requests = CopyOnWriteArrayList<Pair<RecordedRequest, String>>()

    fun start(): FakeServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request to request.body.readUtf8())
                // The lookup key is the path with the query and the /app/api/ prefix removed, so
                // /app/api/email/verify?x=1 looks up email/verify.
                val path = request.path.orEmpty().substringBefore('?').removePrefix("/app/api/")
                // Any path without a reply gets a 404 with a JSON error body instead of a hang.
                return replies[path] ?: MockResponse().setResponseCode(404).setBody("""{"error":"not found"}""")
            }
        }
        server.start()
        System.setProperty("connecttv.site", server.url("/").toString())
        System.setProperty("connecttv.updates", server.url("/").toString())
        return this
    }

    fun reply(path: String, json: String, code: Int = 200) {
        // A later call for the same path replaces the earlier reply, which lets a test change the
        // answer partway through.
        replies[path] = MockResponse().setResponseCode(code).setBody(json)
    }

    /** The body last sent to [path]. */
    fun sent(path: String): String? = requests.lastOrNull { it.first.path.orEmpty().startsWith("/app/api/$path") }?.second

    fun stop() = server.shutdown()
}

/** Runs the main looper until [cond] holds, while network calls finish on their own threads. */
fun idleUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // Each pass runs queued main-looper tasks and then checks the condition. The 10 ms sleep gives
    // background threads time to deliver results before the next pass.
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(10)
    }
    // Reached only if the condition never held within the timeout, and it fails the test.
    fail("condition not met in $timeoutMs ms")
}

/** The text of the QR code that [view] shows. */
fun qrText(view: ImageView): String {
    val bmp = (view.drawable as BitmapDrawable).bitmap
    val px = IntArray(bmp.width * bmp.height)
    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    // Reads the drawable's pixels back and decodes them with ZXing, so the check goes through the
    // rendered image rather than the string it was built from.
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
}
