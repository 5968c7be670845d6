/*
 * Takes every default from IUITheme, giving the dark palette unchanged.
 */
package aab.ru.foglamp.screens.ui.themes

class ThemeDefault: IUITheme {

}
