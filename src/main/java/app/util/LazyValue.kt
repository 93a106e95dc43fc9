/*
 * Computes a value on the first getValue and caches it. It uses double-checked locking on the
 * instance, so concurrent callers run the initializer at most once.
 */
package app.util

import java.io.Serializable

class LazyValue(initializer: () -> Any?) : Serializable {
    private var initializer: (() -> Any?)? = initializer

    @Volatile private var value: Any? = UnitResult.UNINITIALIZED
    private val lock = this

    fun getValue(): Any? {
        val _v1 = value
        if (_v1 !== UnitResult.UNINITIALIZED) {
            return _v1
        }
        return synchronized(lock) {
            val _v2 = value
            if (_v2 !== UnitResult.UNINITIALIZED) {
                _v2
            } else {
                val typedValue = initializer!!.invoke()
                value = typedValue
                // Dropping the initializer after success frees whatever it captured. If it throws,
                // value stays uninitialized and the next call retries.
                initializer = null
                typedValue
            }
        }
    }

    override fun toString(): String {
        return if (isInitialized()) value.toString()
        else "Lazy value not initialized yet."
    }

    private fun isInitialized(): Boolean = value !== UnitResult.UNINITIALIZED

}
