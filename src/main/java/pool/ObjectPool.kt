package pool

/**
 * A bounded object pool. It is not thread-safe.
 */
class ObjectPool<T : Any>
{
    companion object
    {
        private const val MODE_DYNAMIC: Int = 0
        private const val MODE_STATIC: Int = 1
        private const val DEFAULT_SIZE: Int = 256
    }

    val mode: Int

    val elements: Array<Any?>
    /**
     * Count of pooled elements. Slots [0, size) are occupied, and the next acquire takes slot size
     * - 1.
     */
    var size: Int = 0

    /**
     * @param maxSize the maximum number of elements you are allowed to store.
     */
    constructor(maxSize: Int)
    {
        mode = MODE_STATIC
        // Checked before allocating, so a zero or negative size fails with
        // IllegalArgumentException instead of producing a pool that can never hold anything.
        require(maxSize > 0) { "The max pool size must be > 0" }
        elements = arrayOfNulls(maxSize)
    }

    constructor()
    {
        mode = MODE_DYNAMIC
        elements = arrayOfNulls(DEFAULT_SIZE)
    }

    /**
     * Borrows an element from the pool.
     *
     * @return an instance from the pool, or null if the pool is empty.
     */
    @Suppress("UNCHECKED_CAST")
    fun acquire(): T?
    {
        return when (mode)
        {
            MODE_STATIC ->
            {
                if (size > 0)
                {
                    --size

                    val instance: T = elements[size] as T

                    // Clear the slot so the pool keeps no reference to an instance it has handed
                    // out.
                    elements[size] = null

                    instance
                }
                else
                {
                    null
                }
            }

            else ->
            {
                if (size > 0)
                {
                    // The slot may hold null because recycle accepts null, so the result is typed
                    // T?.
                    val instance: T? = elements[--size] as T?

                    elements[size] = null

                    instance
                }
                else
                {
                    null
                }
            }
        }
    }

    /**
     * Returns the instance to the pool. If the pool is full, the instance is ignored.
     *
     * @param instance the instance to return to the pool.
     */
    fun recycle(instance: T?)
    {
        // When full, the instance is dropped without any signal. Capacity is elements.size, for
        // example 256 for the no-argument constructor.
        if (size < elements.size)
        {
            elements[size++] = instance
        }
    }

    /**
     * Returns the instance to the pool, unless the pool is full.
     *
     * @param instance the instance to return to the pool.
     * @return true if the instance has been added to the pool.
     * @throws IllegalStateException if the instance is already in the pool.
     */
    fun releaseUnique(instance: T): Boolean
    {
        // Make sure we do not insert duplicates
        // Uses identity (===), not equals, over the occupied slots only. The cost is O(size) per
        // call.
        if ((0 until size).any { elements[it] === instance })
        {
            throw IllegalStateException("Already in the pool!")
        }

        return if (size < elements.size)
        {
            elements[size] = instance

            size++

            true
        }
        else
        {
            false
        }
    }
}
