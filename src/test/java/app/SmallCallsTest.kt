/*
 * Robolectric tests of three helpers: ObtaFenPrefs reading and clearing a session stored in the
 * ObtaFen shared preferences, SdkVersion.isTiramisuOrLater under patched Build.VERSION fields, and
 * LazyValue computing its value once when many threads read it at the same time.
 */
package app

import android.content.Context
import android.os.Build
import app.sdk.SdkVersion
import app.util.LazyValue
import com.obtafen.util.ObtaFenPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SmallCallsTest {
    @Test
    fun prefsReadStoredSessionAndClearAll() {
        val context = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the values are stored under the exact keys auth_token
        // and doctor_id before ObtaFenPrefs reads them.
        context.getSharedPreferences("ObtaFen", Context.MODE_PRIVATE).edit()
            .putString("auth_token", "t-1").putLong("doctor_id", 42L).commit()
        val prefs = ObtaFenPrefs(context)
        assertEquals("t-1", prefs.getAuthToken())
        assertEquals(42L, prefs.getDoctorId())
        prefs.clearAll()
        assertNull(prefs.getAuthToken())
        // After clearAll the doctor id reads as 0 rather than failing, so 0 is what callers see
        // when no doctor is stored.
        assertEquals(0L, prefs.getDoctorId())
    }

    @Test
    fun tiramisuOrLaterBySdkAndPreviewCodename() {
        val sdk = Build.VERSION.SDK_INT
        val codename = Build.VERSION.CODENAME
        try {
            // Each triple is SDK level, codename and expected result: 33 passes by number alone,
            // while 32 passes only with the preview codename Tiramisu and fails with REL or S.
            for ((level, name, expected) in listOf(Triple(33, "REL", true), Triple(32, "REL", false),
                    Triple(32, "Tiramisu", true), Triple(32, "S", false))) {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "CODENAME", name)
                assertEquals("$level $name", expected, SdkVersion.isTiramisuOrLater())
            }
        } finally {
            // The static fields are shared with every later test in the same run, so the finally
            // block puts the real values back even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "CODENAME", codename)
        }
    }

    @Test
    fun lazyValueComputesOnceAcrossThreads() {
        val calls = AtomicInteger()
        // The 50 ms sleep keeps the first computation running while the other threads call
        // getValue, so a second computation would show up as value-2 and as a call count of 2.
        val lazy = LazyValue { Thread.sleep(50); "value-" + calls.incrementAndGet() }
        // Before any read, toString gives a fixed message and does not start the computation.
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        val pool = Executors.newFixedThreadPool(8)
        // All eight tasks are submitted before any result is awaited, so they contend on the same
        // instance.
        val results = (1..8).map { pool.submit<Any?> { lazy.getValue() } }.map { it.get() }
        pool.shutdown()
        assertEquals(List(8) { "value-1" }, results)
        assertEquals(1, calls.get())
        assertEquals("value-1", lazy.toString())
    }
}
