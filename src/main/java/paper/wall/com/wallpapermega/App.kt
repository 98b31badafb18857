/*
 * Application that installs MultiDex as soon as the base context is attached, and holds shared
 * preference constants.
 */
package paper.wall.com.wallpapermega

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex

class App : Application() {

    companion object {

        const val SHARED_PREFERENCES_KEY: String = "shared_pref"
        const val COUNT_OF_SHOW_IMAGE: Int = 2
        const val COUNT_OF_SHOW_IMAGE_KEY: String = "image_count"

    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // This must follow super.attachBaseContext so that the context exists.
        MultiDex.install(this)
    }

}
