/*
 * Checks that a text field opens an input session while a focus state is true and closes and
 * clears it when focus turns false. A new session opens on refocus, and the session is closed and
 * cleared when the job is cancelled.
 */
package unnamed

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull

class TextFieldFocusTest {
    @Test
    fun sessionFollowsSourceAndIsReleasedOnCancel() = runBlocking<Unit> {
        val field = TextFieldState(TextDelegate(TextStyle(10.0f, 20.0f), 1.0f, null))
        val focused = StateSource(false)
        val job = launch {
            callLambda(SuspendStateMachine(field, focused, TextState(), TextConfig(), TextHandler(), null, 3), null)
        }
        fun focus(value: Boolean) {
            focused.setValue(value)
            // Focus writes only reach the watching code once the global snapshot is advanced.
            Snapshots.advanceGlobalSnapshot(Snapshots.emptyObserver)
        }
        focus(true)
        until { field.inputSession?.isOpen == true }
        val first = field.inputSession!!
        focus(false)
        until { field.inputSession == null }
        assertFalse(first.isOpen)
        focus(true)
        until { field.inputSession != null }
        val second = field.inputSession!!
        job.cancel()
        job.join()
        assertNull(field.inputSession)
        assertFalse(second.isOpen)
    }
}
