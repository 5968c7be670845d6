/*
 * A sentinel meaning no cached value, so null can still be stored.
 */
package aab.ru.foglamp.interfaces

internal object UninitializedValue
