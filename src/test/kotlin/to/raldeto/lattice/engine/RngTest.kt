/*
 * Shows that Rng is deterministic: seed 42 gives the same 1000 values through next() or a direct
 * call, all in [0, 1), and seed 43 differs within five.
 */
package to.raldeto.lattice.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RngTest {
    @Test
    fun sameSeedRepeatsAndValuesStayInUnitInterval() {
        val a = Rng(42L)
        val b = Rng(42L)
        val xs = List(1000) { a.next() }
        assertEquals(xs, List(1000) { b() })
        assertTrue(xs.all { it >= 0.0 && it < 1.0 })
        assertNotEquals(xs.take(5), List(5) { Rng(43L).next() })
    }
}
