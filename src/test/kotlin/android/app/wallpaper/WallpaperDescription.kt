// Fills a gap of the host, no part of the app: Robolectric 4.18.1's ShadowWallpaperManager needs this class, which android-all 15 lacks.
package android.app.wallpaper

/**
 * Declares no members; only the class and its implicit no-argument constructor exist.
 */
class WallpaperDescription
