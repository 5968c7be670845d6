/*
 * Describes a dialog as a set of parts: a title, a message, buttons, a dismiss-request marker, and
 * a list message with selected indices.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.ui.graphics.Color

// описание параметров диалога
sealed class BasicDialogParam {
    data class Title(val value: String): BasicDialogParam()

    data class Message(val value: String): BasicDialogParam()

    /**
     * Besides its text, it carries an enabled flag, an optional color, an arbitrary payload, and
     * an Int waitOK that defaults to 0.
     */
    data class ConfirmButton(val value: String, val enable: Boolean = true, val color: Color? = null, val payload:Any? = null, val waitOK: Int = 0): BasicDialogParam()

    data class DismissButton(val value: String, val color: Color? = null): BasicDialogParam()

    data object OnDismissRequest: BasicDialogParam()

    data class ListMessage(val value: List<String>, val selectedIndex: List<Int>): BasicDialogParam()
}
