/*
 * With a single constant, a stored value can be tested against UNINITIALIZED by identity.
 */
package app.util

// Marker for a value that has not been computed yet (see LazyValue)
enum class UnitResult {
    UNINITIALIZED
}
