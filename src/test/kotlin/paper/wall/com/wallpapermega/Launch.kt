/*
 * Drives MainActivity end to end under native graphics and prints what it rendered instead of
 * asserting. Because Launch does not extend HostTest, it registers Picasso's provider itself, runs
 * no local server and clears nothing afterwards. Polling, screenshot and cell listing run in that
 * order, so the listing names the cells the screenshot shows.
 */
package paper.wall.com.wallpapermega

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: does the host's part (the manifest's PicassoProvider), starts the launcher, runs the
 * main looper until the grid's images are on screen, draws the window into target/screen.png and
 * prints each cell's position and url ("ad" for an ad row). A tall screen shows 25 wallpapers.
 * Run: mvn -q test -Dtest=Launch -Dfirestore.dir=<folder>
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1240dp")
class Launch {
    @Test
    fun start() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "paper.wall.com.wallpapermega.com.squareup.picasso")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // A lambda, so each call reads the children present at that moment.
        val cells = { (0 until grid.childCount).map(grid::getChildAt) }
        for (step in 1..100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The first five rounds always run: before the grid fills, an empty child list would
            // pass all() at once.
            if (step > 5 && cells().all { it !is ImageView || it.drawable != null }) break
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        // Native graphics mode is what makes this draw real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val screen = File("target/screen.png")
        screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(screen.absolutePath)
        val adapter = grid.adapter as WallpaperAdapter
        for (cell in cells()) {
            val position = grid.getChildAdapterPosition(cell)
            // Ad rows are not ImageViews, so only image cells are looked up in adapter.data by
            // their position.
            println("$position " + if (cell is ImageView) adapter.data[position].url else "ad")
        }
    }
}
