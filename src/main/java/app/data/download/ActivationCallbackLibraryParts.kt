package app.data.download

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import org.jsoup.SerializationException
import androidx.emoji2.text.TypefaceEmojiSpan
import androidx.emoji2.text.EmojiProcessor.EmojiProcessCallback
import androidx.emoji2.text.TypefaceEmojiRasterizer
import androidx.emoji2.text.UnprecomputeTextOnModificationSpannable
import com.google.android.gms.common.api.internal.zaad
import com.google.android.gms.measurement.internal.zznb
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.bumptech.glide.load.resource.drawable.AnimatedImageDecoder.AnimatedImageDrawableResource
import com.bumptech.glide.load.resource.DefaultOnHeaderDecodedListener
import org.jsoup.nodes.Node
import org.jsoup.nodes.Document.OutputSettings
import org.jsoup.select.NodeVisitor
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import java.io.IOException

/**
 * The parts of [ActivationCallback] that are library code (a GMS task listener, an emoji2
 * callback, a jsoup node visitor and Glide's animated image decoding). They call package-private
 * members of those libraries, or libraries the app does not use, so they stay out of the build;
 * nothing in the app calls them.
 */
class ActivationCallbackLibraryParts : OnCompleteListener<Any?>, EmojiProcessCallback<Any?>, NodeVisitor {

    @JvmField
    val data: Any?

    @JvmField
    var target: Any? = null

    /**
     * Used by onComplete, which removes target from data's map of pending task sources.
     */
    constructor(data: zaad, target: TaskCompletionSource<*>) {
        this.data = data
        this.target = target
    }

    constructor(data: zznb) {
        this.data = data
    }

    /**
     * prepare runs here, before any head or tail call writes with these settings.
     */
    constructor(target: Appendable, data: OutputSettings) {
        this.target = target
        this.data = data
        data.prepareEncoder()
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun decodeAnimated(source: ImageDecoder.Source, width: Int, height: Int, options: Options): Resource<Drawable> {
            // Throws IOException unless the decoded drawable is an AnimatedImageDrawable.
            val drawable: Drawable = ImageDecoder.decodeDrawable(source, DefaultOnHeaderDecodedListener(width, height, options))
            if (drawable !is AnimatedImageDrawable) {
                throw IOException("Received unexpected drawable type for animated image, failing: $drawable")
            }
            return AnimatedImageDrawableResource(drawable)
        }
    }

    override fun head(node: Node, depth: Int) {
        try {
            node.outerHtmlHead(target as Appendable, depth, data as OutputSettings)
        } catch (e: IOException) {
            throw SerializationException(e)
        }
    }

    override fun handleEmoji(sequence: CharSequence, start: Int, end: Int, metadata: TypefaceEmojiRasterizer): Boolean {
        // Metadata flagged with bit 4 (the system renders it) gets no span
        if (metadata.isPreferredSystemRender) {
            return true
        }
        if (target == null) {
            // The span target is created on the first match that gets a span, so getResult stays
            // null if none does. A Spannable input is wrapped as is; other text is copied into a
            // SpannableString.
            target = UnprecomputeTextOnModificationSpannable(if (sequence is Spannable) sequence else SpannableString(sequence))
        }
        val span = TypefaceEmojiSpan(metadata)
        (target as UnprecomputeTextOnModificationSpannable).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }

    override fun tail(node: Node, depth: Int) {
        // Text nodes get a head write but no tail write.
        if (node.nodeName() != "#text") {
            try {
                node.outerHtmlTail(target as Appendable, depth, data as OutputSettings)
            } catch (e: IOException) {
                throw SerializationException(e)
            }
        }
    }

    override fun getResult(): Any? {
        return target as UnprecomputeTextOnModificationSpannable?
    }

    override fun onComplete(task: Task<Any?>) {
        zaad.zab(data as zaad).remove(target as TaskCompletionSource<*>)
    }

}
