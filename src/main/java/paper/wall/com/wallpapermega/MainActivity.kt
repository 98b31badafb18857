/*
 * Shows the wallpaper list in a three-column grid. It reads the Firestore "wallpaper" collection
 * once, turns each document into a Wallpaper and hands the list to WallpaperAdapter, which inserts
 * ad rows. Tapping a picture opens FullScreenActivity for it.
 */
package paper.wall.com.wallpapermega

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Toast

import com.google.android.gms.ads.MobileAds
import com.google.firebase.firestore.FirebaseFirestore

class MainActivity : AppCompatActivity(), OnItemClickListener {

    override fun onClickPosition(position: Int) {
        // position counts ad rows too, so it indexes the adapter's own list, not mWallpapers.
        val wallpaper: Wallpaper = mAdapter.data[position]

        startActivity(FullScreenActivity.startIntent(this@MainActivity, wallpaper))
    }

    private var mWallpapers: MutableList<Wallpaper> = arrayListOf()
    lateinit private var mAdapter: WallpaperAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this@MainActivity, getString(R.string.admobAppIdentifier))
        init()
    }

    private fun init() {
        // Must run before the fetch, since the fetch callback and the span lookup both use the
        // lateinit mAdapter.
        initRecycler()
        getDataFromServer()
    }

    private fun getDataFromServer() {
        FirebaseFirestore.getInstance().collection("wallpaper").get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                mWallpapers.clear()
                for (document in task.result) {
                    // toObject needs a no-argument constructor, which Wallpaper's default url
                    // provides.
                    mWallpapers.add(document.toObject(Wallpaper::class.java))
                }
                mAdapter.addDataToAdapter(mWallpapers)
            } else {
                Toast.makeText(this@MainActivity, getString(R.string.internet_connection_bad), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initRecycler() {
        val manager = GridLayoutManager(this, 3)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (mAdapter.getItemViewType(position)) {
                    // Ad rows span all 3 columns, and the 21 pictures between two ads fill exactly
                    // 7 rows.
                    1 -> 3
                    else -> 1
                }
            }
        }
        mAdapter = WallpaperAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }
}
