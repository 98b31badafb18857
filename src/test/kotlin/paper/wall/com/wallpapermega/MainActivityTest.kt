/*
 * Tests MainActivity's grid against a temporary wallpaper.json, which the Firestore stub reads
 * through the firestore.dir property; every url points at HostTest's server. start() writes the
 * file, starts the activity and idles the looper so the query's result is in the grid. The tests
 * then check layout, ad rows, image loading, reloading, failures and taps.
 */
package paper.wall.com.wallpapermega

import android.os.Looper.getMainLooper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : HostTest() {
    @get:Rule
    val store = TemporaryFolder()

    @After
    fun forgetStore() {
        // Without clearing, a later start(null) would still find the previous test's folder.
        System.clearProperty("firestore.dir")
    }

    /** Starts the launcher on a wallpaper.json of [json], or on no store when it is null; returns its grid. */
    private fun start(json: String?): RecyclerView {
        if (json != null) {
            store.root.resolve("wallpaper.json").writeText(json)
            System.setProperty("firestore.dir", store.root.path)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(getMainLooper()).idle()
        return activity.findViewById(R.id.recyclerView)
    }

    /**
     * For urls a and b this gives [{"url": "a"},{"url": "b"}].
     */
    private fun start(urls: List<String>) = start(urls.joinToString(",", "[", "]") { "{\"url\": \"$it\"}" })

    @Test
    fun browseShowsTheStoreInThreeColumnsWithAdRows() {
        val urls = (0 until 25).map { url("w$it.png") }
        val grid = start(urls)
        val adapter = grid.adapter as WallpaperAdapter
        val layout = grid.layoutManager as GridLayoutManager
        // View type 0 marks a wallpaper cell, so this lists the urls in grid order with the ad
        // rows skipped.
        val shown = { (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 0 }.map { adapter.data[it].url } }
        assertEquals(27, adapter.itemCount)
        assertEquals(urls, shown())
        assertEquals(3, layout.spanCount)
        // The 27 items are 25 wallpapers and 2 ad rows: an ad row at 0, wallpapers at 1 to 21, an
        // ad row at 22 and the last four wallpapers at 23 to 26.
        assertEquals(listOf(1, 0, 0, 1), listOf(0, 1, 21, 22).map(adapter::getItemViewType))
        assertEquals(listOf(3, 1, 1, 3), listOf(0, 1, 21, 22).map(layout.spanSizeLookup::getSpanSize))
        assertTrue(adLog().contains("AdView.loadAd"))
        val cell = grid.findViewHolderForAdapterPosition(1)!!.itemView as ImageView
        idle { cell.drawable != null }
        assertTrue(requests.contains("/o/images%2Fw0.png?alt=media"))

        // Runs the private load a second time by reflection; the unchanged list shows that a
        // reload does not duplicate items.
        MainActivity::class.java.getDeclaredMethod("getDataFromServer").apply { isAccessible = true }.invoke(grid.context)
        shadowOf(getMainLooper()).idle()
        assertEquals(urls, shown())
        adapter.clear()
        assertEquals(0, grid.adapter!!.itemCount)
    }

    @Test
    fun failedQueryShowsToastAndAnEmptyGrid() {
        // null leaves firestore.dir unset and "not json" makes the parse fail; both fail the query
        // in the stub.
        for (json in listOf(null, "not json")) {
            // Reset so the second round cannot pass on the first round's toast.
            ShadowToast.reset()
            val grid = start(json)
            assertEquals(grid.context.getString(R.string.internet_connection_bad), ShadowToast.getTextOfLatestToast())
            assertEquals(0, grid.adapter!!.itemCount)
        }
    }

    @Test
    fun tapOpensTheWallpaperFullScreen() {
        val urls = (0 until 3).map { url("w$it.png") }
        val grid = start(urls)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(grid.context as MainActivity).nextStartedActivity
        assertEquals(FullScreenActivity::class.java.name, intent.component!!.className)
        assertEquals(urls[0], intent.getStringExtra("url"))
    }
}
