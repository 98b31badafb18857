// Test shadow filling a gap of the host: as the framework does for this targetSdk 28 app with legacy
// storage, it puts a download into File(external storage, dirType); Robolectric refuses non-standard folders.
package paper.wall.com.wallpapermega

import android.app.DownloadManager
import android.os.Environment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File

@Implements(DownloadManager.Request::class)
class LegacyStorageRequest : ShadowDownloadManager.ShadowRequest() {
    /**
     * Injected with the Request this shadow is attached to, which is returned so the builder calls
     * keep chaining.
     */
    @RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
        // For dirType "Wallpapers" and subPath "cat.png" the file becomes <external
        // storage>/Wallpapers/cat.png, the path the download test checks.
        setDestinationFromBase(File(Environment.getExternalStorageDirectory(), dirType), subPath)
        return request
    }
}
