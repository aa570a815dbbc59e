// Stand-in for the UI toolkit's text input pieces and the platform view that hosts text input; the text layout is a plain fixed-advance layout, not a renderer.
package unnamed

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlin.math.max

// The platform view behind a text input host.
class InputView {
    @JvmField
    @Volatile
    var restartedSession: TextInputSession? = null

    fun restartInput(session: TextInputSession) {
        restartedSession = session
    }
}

open class TextInputHost(@JvmField val view: InputView) {
    @JvmField
    @Volatile
    var activeSession: TextInputSession? = null

    // Serves the session as the host's active input session until cancelled.
    open fun startInput(session: TextInputSession, continuation: Continuation): Any? = bridge(continuation) {
        activeSession = session
        try {
            awaitCancellation()
        } finally {
            activeSession = null
        }
    }
}

class InputSessionConfig

class InputConfigAdapter(@JvmField val config: InputSessionConfig?)

class TextInputSession(@JvmField val view: InputView, @JvmField val adapter: InputConfigAdapter, @JvmField val inputManager: SharedHolder)

class SessionHolder {
    private val published = MutableStateFlow<TextInputSession?>(null)

    var session: TextInputSession?
        get() = published.value
        set(value) {
            published.value = value
        }

    suspend fun awaitSession(): TextInputSession = published.filterNotNull().first()
}

object InputFlags {
    @JvmField
    @Volatile
    var enabled = false
}

class TextState

class TextConfig

class TextHandler

// The input session a text field opens while it is focused.
class FieldInputSession(@JvmField val textState: TextState?, @JvmField val config: TextConfig?, @JvmField val handler: TextHandler?) {
    @JvmField
    var isOpen = true

    fun close() {
        isOpen = false
    }
}

class TextFieldState(@JvmField val textDelegate: TextDelegate) {
    @JvmField
    @Volatile
    var inputSession: FieldInputSession? = null
}

class TextStyle(@JvmField val charWidth: Float, @JvmField val lineHeight: Float)

class TextDelegate(@JvmField val style: TextStyle, @JvmField val density: Float, @JvmField val fontFamilyResolver: Any?)

object TextDefaults {
    // The size of one line of default text: width in the high 32 bits, height in the low 32.
    fun defaultSize(style: TextStyle, density: Float, resolver: Any?): Long =
        ((style.charWidth * density).toInt().toLong() shl 32) or (style.lineHeight * density).toInt().toLong()
}

// A selection range packs its start in the high 32 bits and its end in the low 32.
class TextFieldValue(@JvmField val text: String, @JvmField val selection: Long)

object TextRanges {
    fun max(range: Long): Int = max((range shr 32).toInt(), range.toInt())
}

fun interface OffsetMapping {
    fun originalToTransformed(offset: Int): Int
}

data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float)

class AnnotatedString(@JvmField val text: String)

class TextLayoutInput(@JvmField val annotatedText: AnnotatedString, @JvmField val style: TextStyle, @JvmField val density: Float)

// One line of text laid out with a fixed advance per character.
class TextLayoutResult(@JvmField val layoutInput: TextLayoutInput) {
    fun getCursorRect(offset: Int): Rect {
        // Offsets are not range-checked, whereas Compose's getCursorRect rejects an offset outside
        // 0 to the text length; for charWidth 10 and density 2, offset 3 gives x 60.
        val x = offset * layoutInput.style.charWidth * layoutInput.density
        return Rect(x, 0.0f, x, layoutInput.style.lineHeight * layoutInput.density)
    }
}

class LayoutResultHolder(@JvmField val value: TextLayoutResult)

// Stand-in for the scrolling parent of a text field.
class BringIntoViewRequester(@JvmField var viewport: Rect) {
    // Scrolls the viewport just enough to show the rectangle.
    fun bringIntoView(rect: Rect, continuation: Continuation): Any? {
        // Returns at once without suspending, whereas the toolkit's bringIntoView suspends until
        // its scroll ends.
        val port = viewport
        val dx = if (rect.left < port.left) rect.left - port.left else max(0.0f, rect.right - port.right)
        val dy = if (rect.top < port.top) rect.top - port.top else max(0.0f, rect.bottom - port.bottom)
        viewport = Rect(port.left + dx, port.top + dy, port.right + dx, port.bottom + dy)
        return UnitValue.INSTANCE
    }
}
