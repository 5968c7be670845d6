package aab.ru.foglamp.screens.ui

import androidx.compose.runtime.MutableState

internal class EditDialogItemUpdater(
    private val itemsList: MutableState<List<GUITextFieldData>>
) : (GUITextFieldData) -> Unit {
    override fun invoke(data: GUITextFieldData) {
        // The edited item replaces its old copy; every other item gets its first flag cleared.
        itemsList.value = itemsList.value.map {
            // Items are matched by id. If no item has data.id, the only change is cleared focus.
            if (it.id == data.id) data else it.copy(isFocused = false)
        }
    }
}
