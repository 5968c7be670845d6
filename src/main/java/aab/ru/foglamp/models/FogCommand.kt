/*
 * Immutable record pairing body and error text with an APIServiceAction; lastTime defaults to
 * creation time in milliseconds.
 */
package aab.ru.foglamp.models

data class FogCommand(val body: String = "",
                      val lastTime: Long = System.currentTimeMillis(),
                      val updateTime: Long = 2000L,
                      val error: String = "",
                      val apiServiceAction: APIServiceAction) {

}
