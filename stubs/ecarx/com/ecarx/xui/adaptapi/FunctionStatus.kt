// Stand-in for the head unit vendor API (com.ecarx.xui.adaptapi): FunctionStatus, which the app
// only receives as a callback parameter type.
package com.ecarx.xui.adaptapi

/** Whether a car function or sensor is available. */
enum class FunctionStatus {
    ACTIVE,
    NOT_ACTIVE,
    NOT_AVAILABLE,
}
