/*
 * Checks starting text input on a host. The session given to the callback is the one published in
 * the holder and on the host, and both are cleared on cancel. Both stay empty when the host fails.
 * With InputFlags enabled, the view restarts input for the active session. The cursor cases check
 * which viewport the caret is brought into, starting from a 25 by 20 one.
 */
package unnamed

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame

class TextInputTest {
    private fun session(host: TextInputHost, holder: SessionHolder, onSession: Lambda1? = null) =
        SuspendStateMachine(host, onSession, holder, InputSessionConfig(), null, 0)

    @Test
    fun sessionIsPublishedAndServedUntilCancelled() = runBlocking<Unit> {
        val host = TextInputHost(InputView())
        val holder = SessionHolder()
        var given: Any? = null
        val job = launch { callLambda(session(host, holder) { given = it }, this) }
        until { host.activeSession != null }
        assertSame(given, holder.session)
        assertSame(given, host.activeSession)
        job.cancel()
        job.join()
        assertNull(holder.session)
        assertNull(host.activeSession)
    }

    @Test
    fun failingHostLeavesHolderEmpty() {
        val host = object : TextInputHost(InputView()) {
            override fun startInput(session: TextInputSession, continuation: Continuation): Any? = throw IOException("no input")
        }
        val holder = SessionHolder()
        assertFailsWith<IOException> { runBlocking { callLambda(session(host, holder), this) } }
        assertNull(holder.session)
    }

    @Test
    fun enabledFlagRestartsInputForSession() = runBlocking<Unit> {
        val host = TextInputHost(InputView())
        InputFlags.enabled = true
        // InputFlags.enabled is global, so the finally block resets it to false even when the test
        // fails, keeping other tests on the default.
        try {
            val job = launch { callLambda(session(host, SessionHolder()), this) }
            until { host.view.restartedSession != null }
            assertSame(host.activeSession, host.view.restartedSession)
            job.cancel()
        } finally {
            InputFlags.enabled = false
        }
    }

    private fun cursorViewport(text: String, cursor: Int, mapping: OffsetMapping = OffsetMapping { it }): Rect {
        val style = TextStyle(10.0f, 20.0f)
        val requester = BringIntoViewRequester(Rect(0.0f, 0.0f, 25.0f, 20.0f))
        val field = TextFieldState(TextDelegate(style, 2.0f, null))
        val layout = LayoutResultHolder(TextLayoutResult(TextLayoutInput(AnnotatedString(text), style, 1.0f)))
        // Packs the cursor into both 32-bit halves, giving a collapsed range; for example, 4 gives
        // 0x0000000400000004.
        val value = TextFieldValue(text, (cursor.toLong() shl 32) or cursor.toLong())
        runBlocking { callLambda(SuspendStateMachine(requester, value, field, layout, mapping, null, 4), null) }
        return requester.viewport
    }

    @Test
    fun cursorIsBroughtIntoView() {
        // Each case builds fresh objects and reads the requester's viewport after the call. Cursor
        // 4 moves the 25-wide viewport to span 15 to 40.
        assertEquals(Rect(15.0f, 0.0f, 40.0f, 20.0f), cursorViewport("abcdef", 4))
        assertEquals(50.0f, cursorViewport("abcdef", 6).right)
        assertEquals(40.0f, cursorViewport("", 0).bottom)
        assertEquals(30.0f, cursorViewport("abcdef", 1) { it + 2 }.right)
    }
}
