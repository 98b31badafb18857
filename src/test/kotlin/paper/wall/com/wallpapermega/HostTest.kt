/*
 * Sets up shared fixtures for Robolectric tests. Before each test it starts a loopback HTTP server
 * that answers every path with one 16x16 PNG and records each request, and it registers Picasso's
 * provider. After each test it stops the server and clears Picasso's singleton. The helpers build
 * urls to that server and poll the main looper until a condition holds.
 */
package paper.wall.com.wallpapermega

import android.app.Activity
import android.os.Looper.getMainLooper
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/** The host's part (PicassoProvider) and a server of one PNG on 127.0.0.1, as a device has them. */
abstract class HostTest {
    /**
     * Port 0 lets the system pick a free port, which url() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Server threads add to it while the test thread reads it.
     */
    val requests = CopyOnWriteArrayList<String>()

    @Before
    fun startHost() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        server.createContext("/") {
            requests.add(it.requestURI.toString())
            it.sendResponseHeaders(200, png.size.toLong())
            it.responseBody.use { body -> body.write(png) }
        }
        server.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "paper.wall.com.wallpapermega.com.squareup.picasso")
    }

    @After
    fun stopHost() {
        server.stop(0)
        // Clearing the static field makes the next test build a new Picasso instead of reusing
        // this one.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/o/images%2F$name?alt=media"

    /** Runs the main looper, giving Picasso's threads time, until done() holds. */
    fun idle(done: () -> Boolean) {
        // Runs at most 50 rounds of 100 ms of looper time plus a 20 ms real sleep. If done() never
        // holds it returns quietly, and the caller's own assertion fails instead.
        for (step in 1..50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
    }

    fun adLog() = ShadowLog.getLogsForTag("Ads").map { it.msg }

    fun snackbar(activity: Activity): String? {
        var text: TextView? = null
        idle { text = activity.findViewById(android.support.design.R.id.snackbar_text); text != null }
        return text?.text?.toString()
    }
}
