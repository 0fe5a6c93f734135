/*
 * A renamed androidx.core part that plays two roles: as an IME's payload it carries the committed
 * content, and built from a clip and a source it builds the payload a view receives, handing on
 * to ContentInfoCompat.Builder.
 */
package inputcontent

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import contentview.ContentBuilder

class ContentCarrier private constructor(
    @JvmField val content: InputContentInfoCompat?,
    private val builder: ContentInfoCompat.Builder?,
) : ContentBuilder {
    constructor(content: InputContentInfoCompat) : this(content, null)

    constructor(clip: ClipData, source: Int) : this(null, ContentInfoCompat.Builder(clip, source))

    override fun setLinkUri(uri: Uri?) {
        builder!!.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        builder!!.setExtras(extras)
    }

    override fun build(): ContentInfoCompat = builder!!.build()
}
