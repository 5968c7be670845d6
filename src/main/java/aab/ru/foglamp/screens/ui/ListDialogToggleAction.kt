/*
 * Updates the selection for one option: single mode replaces it with the option's number,
 * otherwise that number is toggled, e.g. {1, 3} toggled on 3 becomes {1}.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.runtime.MutableState
import kotlin.collections.toSet

internal class ListDialogToggleAction(
    private val isSingled: Boolean,
    private val item: Pair<Int, String>,
    private val setSelectedIndex: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        setSelectedIndex.value = when (isSingled) {
            true -> setOf(item.first)
            else -> mutableListOf<Int>().apply {
                addAll(setSelectedIndex.value)
                when(contains(item.first)){
                    true ->remove(item.first)
                    else -> add(item.first)
                }
            }.toSet()
        }
    }
}
