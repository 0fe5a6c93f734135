/* The editor view name this app uses: any view that can receive content. */
package widget

import android.view.View

typealias EditorView = View
