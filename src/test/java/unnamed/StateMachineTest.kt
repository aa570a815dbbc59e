/*
 * Checks a list-walking lambda object. On an empty list, repeated calls return their argument,
 * resuming at an unknown label fails, and a null item throws.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class StateMachineTest {
    private fun walk(items: List<Any?>) = SuspendStateMachine(items, ArrayList<Any?>(), null, 5)

    @Test
    fun storedLambdaStartsTwiceOnFreshCopies() = runBlocking<Unit> {
        val lambda = walk(emptyList())
        assertEquals("first", callLambda(lambda, "first"))
        assertEquals("second", callLambda(lambda, "second"))
        // Label 0 and a null third show that the calls ran on fresh copies and left the stored
        // object untouched.
        assertEquals(0, lambda.label)
        assertNull(lambda.third)
    }

    @Test
    fun resumeAtUnhandledLabelFails() {
        val lambda = walk(emptyList())
        lambda.label = 7
        val error = assertFailsWith<IllegalStateException> { lambda.invokeSuspend(UnitValue.INSTANCE) }
        assertEquals("call to 'resume' before 'invoke' with coroutine", error.message)
    }

    @Test
    fun walkThrowsAtNullItem() {
        assertFailsWith<NullPointerException> { runBlocking { callLambda(walk(listOf(null)), "value") } }
    }
}
