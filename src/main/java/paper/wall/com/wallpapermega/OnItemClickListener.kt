/*
 * Callback that passes a tapped grid item's adapter position to its host.
 */
package paper.wall.com.wallpapermega

interface OnItemClickListener {
    fun onClickPosition(position: Int)
}
