/*
 * Drives ObjectPool through its contract: acquire hands back the most recently recycled instance
 * first, recycles past capacity are dropped without error, a capacity of zero is refused, and
 * releaseUnique answers true when it keeps an instance, false when the pool is full, or throws for
 * an instance the pool already holds.
 */
package pool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ObjectPoolTest {
    @Test
    fun boundedPoolHandsBackTheLastRecycledAndDropsOverflow() {
        val pool = ObjectPool<StringBuilder>(2)
        val first = StringBuilder("a")
        val second = StringBuilder("b")
        pool.recycle(first)
        pool.recycle(second)
        pool.recycle(StringBuilder("dropped"))
        assertSame(second, pool.acquire())
        assertSame(first, pool.acquire())
        assertNull(pool.acquire())
        assertThrows(IllegalArgumentException::class.java) { ObjectPool<Any>(0) }
    }

    @Test
    fun releaseUniqueRefusesDuplicatesAndAFullPool() {
        val pool = ObjectPool<StringBuilder>(1)
        val instance = StringBuilder()
        assertTrue(pool.releaseUnique(instance))
        assertThrows(IllegalStateException::class.java) { pool.releaseUnique(instance) }
        assertFalse(pool.releaseUnique(StringBuilder()))
    }

    @Test
    fun defaultPoolHolds256AndKeepsRecycledNulls() {
        val pool = ObjectPool<Any>()
        repeat(300) { pool.recycle(it) }
        assertEquals(256, pool.size)
        // Recycles of 0 through 255 fill the pool and 256 to 299 are dropped, so 255 is on top.
        assertEquals(255, pool.acquire())
        pool.recycle(null)
        // A recycled null is kept and handed back, so a null from acquire does not by itself mean
        // the pool is empty; 254 is still under it.
        assertNull(pool.acquire())
        assertEquals(254, pool.acquire())
    }
}
