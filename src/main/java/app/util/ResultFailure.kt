/*
 * Wraps a Throwable as a failed result. Equality and hashing delegate to the exception, so two
 * failures match only when their exceptions are equal.
 */
package app.util

import java.io.Serializable

class ResultFailure(val exception: Throwable) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (other is ResultFailure) {
            return exception == other.exception
        }
        return false
    }

    override fun hashCode(): Int {
        return exception.hashCode()
    }

    override fun toString(): String {
        return "Failure($exception)"
    }
}
