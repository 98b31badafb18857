/*
 * Shows one wallpaper full screen from the "url" extra, with a banner ad and an interstitial ad.
 * Download saves the image through DownloadManager into a public Wallpapers folder once storage
 * permission is held. Set scales the shown image to the screen and makes it the wallpaper. After
 * either action, a back press shows the loaded interstitial, and closing the ad re-enters
 * onBackPressed to leave. mInterstitialAd must exist before init(), which attaches its listener.
 */
package paper.wall.com.wallpapermega

import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException

class FullScreenActivity : AppCompatActivity() {

    /**
     * Set only by setImage from the intent extra; startDownload and fileNameAndFormatByUrl both
     * read it.
     */
    lateinit private var mUrl: String
    lateinit private var mInterstitialAd: InterstitialAd

    /**
     * Turns true after a download starts from the button or the wallpaper is set, and from then on
     * gates the interstitial on back press.
     */
    private var isUserDidAction = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full)
        MobileAds.initialize(this@FullScreenActivity, getString(R.string.admobAppIdentifier))
        // Created and loading here, before init(), because setOnClickListeners attaches its
        // listener to this lateinit field.
        mInterstitialAd = InterstitialAd(this@FullScreenActivity)
        mInterstitialAd.adUnitId = getString(R.string.admobAppIdentifierInterstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        init()
    }


    override fun onBackPressed() {
        // While the ad is up the activity stays open; onAdClosed calls back here, and the activity
        // finishes once isNeedShowAds is false.
        if (isNeedShowAds()) {
            mInterstitialAd.show()
        } else {
            super.onBackPressed()
        }
    }

    private fun isNeedShowAds(): Boolean = mInterstitialAd.isLoaded && isUserDidAction

    private fun init() {
        initAds()
        setImage()
        setOnClickListeners()
    }

    private fun initAds() {
        val adView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun setOnClickListeners() {
        findViewById<Button>(R.id.btnDownload).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (isStoragePermissionGranted()) {
                    startDownload()
                    isUserDidAction = true
                }
            }

        })

        findViewById<Button>(R.id.btnSet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setWallpaper()
                isUserDidAction = true
            }

        })

        mInterstitialAd.setAdListener(object : AdListener() {
            override fun onAdLoaded() {

            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdOpened() {

            }

            override fun onAdClosed() {
                onBackPressed()
            }

            override fun onAdLeftApplication() {

            }

        })
    }

    private fun setWallpaper() {
        findViewById<ImageView>(R.id.fullPhoto).buildDrawingCache()
        val bitmap = findViewById<ImageView>(R.id.fullPhoto).getDrawingCache()

        val myWallpaperManager = getSystemService(WALLPAPER_SERVICE) as WallpaperManager

        try {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            val width = displayMetrics.widthPixels
            // Scaled to exactly the screen's width and height with filtering, so an image of
            // another aspect ratio is stretched, e.g. 1000x1000 becomes 1080x1920 on such a
            // screen.
            val bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, true)
            myWallpaperManager.setWallpaperOffsetSteps(1f, 1f)
            myWallpaperManager.suggestDesiredDimensions(width, height)
            myWallpaperManager.setBitmap(bitmapResized)
            // Shown only when setBitmap returned without an IOException; on failure the stack
            // trace is printed and no message appears.
            Snackbar.make(findViewById<RelativeLayout>(R.id.relativeLayout), getString(R.string.wallpapers_is_set), Snackbar.LENGTH_LONG).show()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    private val fileNameAndFormatByUrl: String
        get() {
            val uri = Uri.parse(mUrl)
            // lastPathSegment is already decoded and excludes the query, so .../img/sky.jpg?x=1
            // gives sky.jpg (lastIndexOf returns -1, so substring starts at 0), while a segment
            // encoded as walls%2Fsky.jpg decodes to walls/sky.jpg and the cut leaves sky.jpg.
            return uri.lastPathSegment.substring(uri.lastPathSegment.lastIndexOf('/') + 1, uri.lastPathSegment.length)
        }

    private fun setImage() {
        val bundle = intent.extras
        bundle?.let {
            mUrl = it.getString("url")!!
            if (mUrl.isNotEmpty()) {
                val picasso = Picasso.get()
                picasso.load(mUrl).into(findViewById<ImageView>(R.id.fullPhoto))
            }
        }
    }

    private fun isStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                // Requests with code 1 and returns false, so this click does nothing further;
                // onRequestPermissionsResult starts the download if the user grants it.
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // requestCode is not checked; firstOrNull treats an empty result, as from a cancelled
        // dialog, as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startDownload()
        } else {
            Snackbar.make(findViewById<RelativeLayout>(R.id.relativeLayout), R.string.permission_track_not_granted, Snackbar.LENGTH_SHORT).show()
        }
    }


    private fun startDownload() {
        // Ensures the Wallpapers folder exists at the top of external storage, where
        // setDestinationInExternalPublicDir below writes.
        val dirFile = File(Environment.getExternalStorageDirectory().toString() + "/Wallpapers")
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }

        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        val uri = Uri.parse(mUrl)
        val request = DownloadManager.Request(uri)

        // Allows Wi-Fi or mobile data but not roaming, and lists the file in the system Downloads
        // app under the URL's file name.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setVisibleInDownloadsUi(true)
                .setTitle("Wallpaper")
                .setDescription("Wallpaper is downloading...")
                .setDestinationInExternalPublicDir("/Wallpapers", fileNameAndFormatByUrl)

        // The download runs in the system service after enqueue; the returned id is not kept, so
        // the snackbar only reports that it started.
        dm.enqueue(request)
        Snackbar.make(findViewById<RelativeLayout>(R.id.relativeLayout), getString(R.string.downloading_wallpapers), Snackbar.LENGTH_SHORT).show()
    }


    companion object {
        fun startIntent(context: Context, wallpaper: Wallpaper): Intent {
            val intent = Intent(context, FullScreenActivity::class.java)
            // Uses the same "url" key that setImage reads.
            intent.putExtra("url", wallpaper.url)
            return intent
        }
    }
}
