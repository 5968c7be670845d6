/*
 * Runs the address checks inside a child coroutine scope, so the call returns only after every
 * check job has ended.
 */
package aab.ru.foglamp.models

import io.ktor.client.HttpClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun APIService.checkIpAvailableScope(
    listIP: List<String>,
    result: Ref.ObjectRef<Pair<String, ByteArray>?>,
    client: HttpClient,
    mutex: Mutex
) = coroutineScope {
    checkIpJobs(this, listIP, result, client, mutex)
}
