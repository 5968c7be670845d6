// Stand-in for the Modo navigation library's util package (com.github.terrakok.modo.util):
// getActivity, written from the app's caller (`getActivity(context)?.finish()`).
package com.github.terrakok.modo.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The Activity behind [context], unwrapping ContextWrappers; null if there is none. */
fun getActivity(context: Context): Activity? {
    var current: Context? = context
    while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
