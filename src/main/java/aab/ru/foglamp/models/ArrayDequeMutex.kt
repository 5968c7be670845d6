/*
 * Guards an ArrayDeque with a coroutine Mutex, so coroutines append, push to the front or pop from
 * the front one at a time.
 */
package aab.ru.foglamp.models

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ArrayDequeMutex<T> {
    private val arrayDeque: ArrayDeque<T> = ArrayDeque()
    private val mutex: Mutex = Mutex()

    suspend fun add(element: T) {
        mutex.withLock {
            arrayDeque.add(element)
        }
    }

    suspend fun addFirst(element: T) {
        mutex.withLock {
            arrayDeque.addFirst(element)
        }
    }

    /**
     * Returns null rather than throwing when the deque is empty.
     */
    suspend fun removeFirstOrNull(): T? =
        mutex.withLock {
            arrayDeque.removeFirstOrNull()
        }

}
