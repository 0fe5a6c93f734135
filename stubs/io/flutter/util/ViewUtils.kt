/*
 * Stand-in for Flutter's view helpers (io.flutter.util.ViewUtils), which no registry serves, under
 * the names this app calls: a view visitor, and isViewOfType, which tells whether a view is of one
 * of the given types.
 */
package io.flutter.util

import android.view.View

object ViewUtils {
    fun interface ViewVisitor {
        fun run(view: View): Boolean
    }

    @JvmStatic
    fun isViewOfType(types: Array<Class<*>>, view: View): Boolean = types.any { it.isInstance(view) }
}
