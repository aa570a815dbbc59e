/*
 * Runs animation jobs under runBlocking with a FrameClock in the context and checks the state they
 * leave, with millis scaling every duration. One test checks a cycling step. The seek tests check
 * how a SeekableTransitionState moves to a target: a new target becomes current with fraction 0,
 * the current target starts no animation, and a partly seeked target animates only what is left.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class AnimationTest {
    private val millis = 1_000_000L

    @Test
    fun cycleStepAdvancesIndexAndRotation() = runBlocking<Unit>(FrameClock()) {
        val animatable = Animatable(0.0f)
        val index = MutableIntState(2)
        val rotation = MutableFloatState(270.0f)
        // Starting at index 2 of three items with rotation 270, one step wraps the index to 0 and
        // leaves the rotation and the animatable at 0.
        callLambda(SuspendStateMachine(animatable, AnimationSpec(50 * millis), listOf("a", "b", "c"), index, rotation, null, 8), null)
        assertEquals(0, index.getIntValue())
        assertEquals(0.0f, rotation.getFloatValue())
        assertEquals(0.0f, animatable.value)
    }

    private fun seek(state: SeekableTransitionState, target: Any?) = runBlocking(FrameClock()) {
        callLambda(SuspendStateMachine(state, target, state.transition, null), null)
    }

    @Test
    fun newTargetBecomesCurrent() {
        val state = SeekableTransitionState("A", Transition(40 * millis))
        seek(state, "B")
        assertEquals("B", state.currentStateHolder.getValue())
        assertEquals(0.0f, state.fractionHolder.getFloatValue())
        assertEquals("B", state.transition.targetState)
        assertFalse(state.transition.isRunning)
    }

    @Test
    fun currentTargetAnimatesNothing() {
        val state = SeekableTransitionState("A", Transition(40 * millis))
        seek(state, "A")
        assertNull(state.currentAnimation)
        assertNull(state.transition.targetState)
    }

    @Test
    fun seekingAnimationGetsUnplayedFraction() {
        val state = SeekableTransitionState("A", Transition(400 * millis))
        state.targetStateHolder.setValue("B")
        state.composedTargetState = "B"
        state.setFraction(0.25f)
        seek(state, "B")
        // With the fraction at 0.25 of a 400-millis transition, the remaining 0.75 gives 0.75 ×
        // 400 = 300 millis.
        assertEquals(300 * millis, state.currentAnimation!!.animationSpecDuration)
        assertEquals("B", state.currentStateHolder.getValue())
    }
}
