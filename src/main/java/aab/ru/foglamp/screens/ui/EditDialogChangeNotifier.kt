/*
 * Suspending callback that takes a coroutine scope, ignores it, and passes the current item list
 * to onChangeEdit.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class EditDialogChangeNotifier(
    private val onChangeEdit: (Any?) -> Unit,
    private val itemsList: MutableState<List<GUITextFieldData>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onChangeEdit(itemsList.value)
    }
}
