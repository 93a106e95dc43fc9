/*
 * Immutable pair of nullable values with structural equality and hashing.
 */
package app.util

import java.io.Serializable

class Tuple2 (
    val first: Any?,
    val second: Any?
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Tuple2) {
            return false
        }
        if (this.first != other.first) return false
        if (this.second != other.second) return false
        return true
    }

    override fun hashCode(): Int {
        // Null parts hash as 0 and combine as first*31+second; for example, hashes 2 and 5 give
        // 67.
        var result: Int = first?.hashCode() ?: 0
        result = result * 31 + (second?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "($first, $second)"
    }
}
