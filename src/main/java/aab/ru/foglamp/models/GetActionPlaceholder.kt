package aab.ru.foglamp.models

import kotlinx.coroutines.CoroutineScope

// Does nothing when run
internal val getActionIdle: suspend CoroutineScope.() -> Unit = {}
