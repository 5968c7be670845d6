/*
 * A sealed set of exactly three singletons, LEFT, RIGHT and EMPTY, so a when can be exhaustive.
 */
package aab.ru.foglamp.models.ecarx

sealed class SteeringWheelAngleValue {
    data object LEFT : SteeringWheelAngleValue()
    data object RIGHT : SteeringWheelAngleValue()
    data object EMPTY : SteeringWheelAngleValue()
}
