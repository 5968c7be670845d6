/*
 * Provides a lazy property delegate that can be reset. The first read runs the initializer under a
 * lock, using double-checked locking, and caches the result in a volatile field. reset stores the
 * sentinel again, so the next read recomputes.
 */
package aab.ru.foglamp.interfaces

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <T> resettableLazy(initializer: () -> T): ResettableLazy<T> =
    object : ResettableLazy<T> {
        @Volatile
        private var _value: Any? = UninitializedValue
        private val _lock: Any = Any()

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            val value = _value
            if (value !== UninitializedValue) {
                return value as T
            }
            return synchronized(_lock) {
                val lockedValue = _value
                // This second check, made inside the lock, stops a thread that waited on the lock
                // from running the initializer again after another thread has stored a value.
                if (lockedValue !== UninitializedValue) {
                    lockedValue as T
                } else {
                    val typedValue = initializer()
                    _value =  typedValue
                    typedValue
                }
            }
        }

        override fun reset() { _value = UninitializedValue }
    }

interface ResettableLazy<T> : ReadOnlyProperty<Any?, T> {
    fun reset()
}
