/*
 * Exercises FullScreenActivity under Robolectric against HostTest's local PNG server. Each test
 * opens the activity on cat.png's url through start() and waits for the photo. It then taps
 * buttons or calls callbacks and checks snackbars, the system wallpaper, DownloadManager requests
 * and the Ads log. The class-level LegacyStorageRequest shadow is what lets the download go to a
 * Wallpapers folder under external storage.
 */
package paper.wall.com.wallpapermega

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LegacyStorageRequest::class])
class FullScreenActivityTest : HostTest() {
    private fun start(): FullScreenActivity {
        val intent = FullScreenActivity.startIntent(getApplication(), Wallpaper(url("cat.png")))
        val activity = Robolectric.buildActivity(FullScreenActivity::class.java, intent).setup().get()
        // Picasso fetches on its own threads, so the looper is pumped until the photo is drawn and
        // every test starts with the image already shown.
        idle { activity.findViewById<ImageView>(R.id.fullPhoto).drawable != null }
        return activity
    }

    private fun FullScreenActivity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun FullScreenActivity.downloads() = shadowOf(getSystemService(DownloadManager::class.java))

    @Test
    fun showsTheWallpaperAndSetsIt() {
        val activity = start()
        assertTrue(requests.contains("/o/images%2Fcat.png?alt=media"))
        assertTrue(adLog().contains("AdView.loadAd"))
        activity.tap(R.id.btnSet)
        assertEquals(activity.getString(R.string.wallpapers_is_set), snackbar(activity))
        val wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        val screen = activity.resources.displayMetrics
        // The served PNG is 16x16, so a match with the display's width and height shows the image
        // was scaled to the screen before being set.
        assertEquals(listOf(screen.widthPixels, screen.heightPixels), listOf(wallpaper.width, wallpaper.height))
    }

    @Test
    fun downloadsIntoWallpapersWhenStorageIsGranted() {
        shadowOf(getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = start()
        activity.tap(R.id.btnDownload)
        assertEquals(activity.getString(R.string.downloading_wallpapers), snackbar(activity))
        val request = shadowOf(activity.downloads().getRequest(0))
        assertEquals(url("cat.png"), request.uri.toString())
        assertEquals("Wallpaper", request.title)
        // The path comes from LegacyStorageRequest, which resolves the folder name against
        // external storage.
        assertTrue(request.destination.path!!.endsWith("/Wallpapers/cat.png"))
        assertTrue(File(Environment.getExternalStorageDirectory(), "Wallpapers").isDirectory)
    }

    @Test
    fun asksForStorageThenDownloadsOnGrantOrTellsOfRefusal() {
        val activity = start()
        activity.tap(R.id.btnDownload)
        // Without the grant the tap only asks; single() also fails if more than one permission was
        // requested.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(0, activity.downloads().requestCount)
        // The results are fed in directly with request code 1: first a refusal, then a grant on
        // the same activity.
        activity.onRequestPermissionsResult(1, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permission_track_not_granted), snackbar(activity))
        activity.onRequestPermissionsResult(1, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
        assertEquals(1, activity.downloads().requestCount)

        val dismissed = start()
        // Empty arrays, as when the dialog is closed without an answer, must also give the refusal
        // message.
        dismissed.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertEquals(dismissed.getString(R.string.permission_track_not_granted), snackbar(dismissed))
    }

    @Test
    fun backLeavesAtOnceUnlessTheUserActedThenShowsTheInterstitialFirst() {
        val idle = start()
        idle.onBackPressed()
        assertTrue(idle.isFinishing)
        // This check runs before the second activity exists, because the Ads log keeps growing for
        // the whole test and a later show would hide the difference.
        assertFalse(adLog().contains("InterstitialAd.show"))

        val acted = start()
        acted.tap(R.id.btnSet)
        acted.onBackPressed()
        assertTrue(adLog().contains("InterstitialAd.show"))
        assertTrue(acted.isFinishing)
    }
}
