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
            // The volatile read lets a cached value skip the lock.
            val v1 = _value
            if (v1 !== UninitializedValue) {
                return v1 as T
            }
            return synchronized(_lock) {
                // Rechecked under the lock so concurrent first readers run the initializer only
                // once.
                val v2 = _value
                if (v2 !== UninitializedValue) {
                    v2 as T
                } else {
                    val typedValue = initializer()
                    _value =  typedValue
                    typedValue
                }
            }
        }

        // Not locked; the next read reruns the initializer.
        override fun reset() { _value = UninitializedValue }
    }

interface ResettableLazy<T> : ReadOnlyProperty<Any?, T> {
    fun reset()
}
