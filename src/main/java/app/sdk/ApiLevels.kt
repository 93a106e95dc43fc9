/*
 * Collects registered API levels in a private set; @Synchronized makes concurrent register calls
 * safe to interleave.
 */
package app.sdk

// API levels registered by SdkVersion's init block
object ApiLevels {
    private val levels = mutableSetOf<Int>()

    @Synchronized
    fun register(level: Int) {
        levels.add(level)
    }
}
