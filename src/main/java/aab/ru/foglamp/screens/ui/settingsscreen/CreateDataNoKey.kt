/*
 * Key function that yields null for every item it receives.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

private object CreateDataNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
