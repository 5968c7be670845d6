/*
 * Short aliases for the IO and Main coroutine dispatchers and the current wall-clock time.
 */
package aab.ru.foglamp.models

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

val dIO: CoroutineDispatcher = Dispatchers.IO

val dMain: MainCoroutineDispatcher = Dispatchers.Main

/**
 * As a getter, this reads the clock again on every access, in milliseconds.
 */
val sysCurrentTime get() = System.currentTimeMillis()
