/* The IME content name this app uses, bound to androidx.core. */
package ime

import androidx.core.view.inputmethod.InputContentInfoCompat

typealias InputContent = InputContentInfoCompat
