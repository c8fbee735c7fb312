/*
 * Maps a stored skin number to AppCompat's app-wide default night mode and applies it.
 * BaseActivity calls it with the saved skin before each screen's delegate is created.
 */
package norsaria.driver.mobileapp.tsutility

import androidx.appcompat.app.AppCompatDelegate

/** The app's skins: 0 light, 1 dark, anything else follows the system. */
object ThemeUtil {
    const val SKIN_LIGHT = 0
    const val SKIN_DARK = 1

    fun applyTheme(skin: Int) {
        AppCompatDelegate.setDefaultNightMode(
            when (skin) {
                SKIN_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                SKIN_DARK -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
