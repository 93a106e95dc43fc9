/*
 * Holds a one-time init block that registers API levels with ApiLevels on first access of the
 * object, plus a release-or-preview check for Tiramisu.
 */
package app.sdk

import android.os.Build
import java.util.Locale

object SdkVersion {
    init {
        // 在 API 30 及以上依次注册各级别
        if (Build.VERSION.SDK_INT >= 30) ApiLevels.register(30)
        if (Build.VERSION.SDK_INT >= 30) ApiLevels.register(31)
        if (Build.VERSION.SDK_INT >= 30) ApiLevels.register(33)
        if (Build.VERSION.SDK_INT >= 30) ApiLevels.register(1000000)
    }

    /**
     * Also true on API 32 preview builds whose uppercased codename sorts at or after TIRAMISU.
     */
    @JvmStatic
    fun isTiramisuOrLater(): Boolean = 
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && 
         Build.VERSION.CODENAME != "REL" &&
         Build.VERSION.CODENAME.uppercase(Locale.ROOT) >= "Tiramisu".uppercase(Locale.ROOT))
}
