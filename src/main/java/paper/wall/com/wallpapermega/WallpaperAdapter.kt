/*
 * Feeds the grid from a list where an empty Wallpaper is inserted at every 22nd position, and
 * getItemViewType marks those positions as ads and the rest as pictures. Ad rows send a banner
 * request each time they bind. Picture rows load their URL with Picasso and report taps through
 * OnItemClickListener.
 */
package paper.wall.com.wallpapermega

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Picasso

class WallpaperAdapter(private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var data: MutableList<Wallpaper> = mutableListOf()
        private set


    fun addDataToAdapter(data: List<Wallpaper>) {
        this.data.clear()
        this.data.addAll(data)
        // An empty Wallpaper holds the place of each ad row, so no wallpaper is hidden behind one.
        var position = 0
        // Each insert shifts the list, so the next ad index is 22 further on. For example, 50
        // wallpapers get ads at 0, 22 and 44, giving 53 rows with 21, 21 and 8 pictures after
        // them, while an empty list gets no ad row.
        while (position < this.data.size) {
            this.data.add(position, Wallpaper())
            position += AD_ROW_INTERVAL
        }
        notifyDataSetChanged()
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val imageHolder = ViewHolder(inflater.inflate(R.layout.item_image, parent, false), onItemClickListener)
        val adsHolder = ViewHolderAds(inflater.inflate(R.layout.item_ads, parent, false))

        // Unknown view types fall back to a picture holder.
        return when (viewType) {
            0 -> imageHolder
            1 -> adsHolder
            else -> imageHolder
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position % AD_ROW_INTERVAL == 0) {
            return 1
        }
        // The base adapter returns 0 here, the picture type.
        return super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder.itemViewType == 0) {
            val vh0 = holder as ViewHolder
            // Picture rows never fall on a multiple of 22, so this entry is a fetched wallpaper
            // rather than a placeholder.
            vh0.bind(data[position])
        }

        if (holder.itemViewType == 1) {
            val viewHolder = holder as ViewHolderAds
            val adView = viewHolder.view.findViewById<AdView>(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }

    }

    class ViewHolder(var view: View, private val onItemClickListener: OnItemClickListener) : RecyclerView.ViewHolder(view) {
        init {
            view.rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // adapterPosition includes ad rows, matching the list the listener indexes
                    // into.
                    onItemClickListener.onClickPosition(adapterPosition)
                }
            })
        }

        fun bind(wallpaper: Wallpaper) {
            // An empty URL, as on a placeholder, loads nothing.
            if (wallpaper.url.isNotEmpty()) {
                Picasso.get()
                        .load(wallpaper.url)
                        .fit()
                        .centerCrop()
                        .into(view.findViewById<ImageView>(R.id.ivWallpaper))
            }
        }

    }


    class ViewHolderAds(var view: View) : RecyclerView.ViewHolder(view) {

    }

    companion object {
        /** Ad rows stand at each multiple of this position: 0, 22, 44 and so on. */
        private const val AD_ROW_INTERVAL: Int = 22
    }

}
