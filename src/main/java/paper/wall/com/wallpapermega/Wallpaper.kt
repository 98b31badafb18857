package paper.wall.com.wallpapermega

/**
 * @param url wallpaper download url
 */
data class Wallpaper(var url: String = "")
