/*
 * Nests a single MainRoute data object inside the sealed Route class.
 */
package aab.ru.foglamp.navigation

sealed class Route {
    data object MainRoute
}
