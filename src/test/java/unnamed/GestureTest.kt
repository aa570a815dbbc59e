/*
 * Drives gesture jobs with scripted input. The tap test sends three Down events, followed by Up,
 * Cancel and Up in turn, and after each pair waits until onPress has reported its outcome. The
 * scroll tests queue drag events on an unlimited channel before running the drag job. They then
 * check how far the scroll scope moved and how much ScrollLogic consumed.
 */
package unnamed

import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class GestureTest {
    @Test
    fun tapsFollowReleasedPresses() = runBlocking<Unit> {
        val input = GestureScope()
        val presses = ArrayList<Any?>()
        val outcomes = ArrayList<Boolean>()
        val taps = ArrayList<Any?>()
        // onPress records the down position, then records whether tryAwaitRelease ended in a
        // release (true) or a cancel (false).
        val onPress: Lambda3 = { press, position, continuation ->
            presses.add(position)
            bridge(continuation as Continuation) { outcomes.add((press as PressScope).tryAwaitRelease()) }
        }
        val job = launch { callLambda(SuspendStateMachine(input, onPress, { position: Any? -> taps.add(position) }, PressScope(), null), this) }
        input.send(PointerEventType.Down, offsetOf(1.0f, 1.0f))
        input.send(PointerEventType.Up, offsetOf(2.0f, 2.0f))
        // Waiting here keeps each gesture's events from overlapping the next Down.
        until { outcomes.size == 1 }
        input.send(PointerEventType.Down, offsetOf(3.0f, 3.0f))
        input.send(PointerEventType.Cancel, offsetOf(3.0f, 3.0f))
        until { outcomes.size == 2 }
        input.send(PointerEventType.Down, offsetOf(4.0f, 4.0f))
        input.send(PointerEventType.Up, offsetOf(5.0f, 5.0f))
        until { outcomes.size == 3 }
        // The job keeps handling gestures, so it is cancelled before the asserts.
        job.cancel()
        assertEquals(listOf<Any?>(offsetOf(1.0f, 1.0f), offsetOf(3.0f, 3.0f), offsetOf(4.0f, 4.0f)), presses)
        // Only the cancelled second gesture produces false and no tap.
        assertEquals(listOf(true, false, true), outcomes)
        assertEquals(listOf<Any?>(offsetOf(2.0f, 2.0f), offsetOf(5.0f, 5.0f)), taps)
    }

    private class Scroll(reverse: Boolean, max: Float, first: Float, vararg queued: Float) {
        val logic = ScrollLogic(true, reverse)
        /**
         * max caps the scroll position, as the bounded case below shows.
         */
        val scope = ScrollScope(logic, -100.0f, max)
        val handler = DragHandler(logic, kotlinx.coroutines.channels.Channel(UNLIMITED))

        init {
            val latest = ObjectRef().apply { element = DragEvent(offsetOf(0.0f, first), 0, false) }
            // Queued events get times 1, 2 and so on, and a final zero-delta event flagged true at
            // time 9 ends the drag; first is the event already in hand.
            queued.forEachIndexed { time, delta -> handler.dragEvents.trySend(DragEvent(offsetOf(0.0f, delta), time + 1L, false)) }
            handler.dragEvents.trySend(DragEvent(offsetOf(0.0f, 0.0f), 9, true))
            runBlocking { callLambda(SuspendStateMachine(handler, logic, latest, null, 18), scope) }
        }
    }

    @Test
    fun dragEventsScrollUntilStop() {
        val scroll = Scroll(false, 100.0f, 10.0f, 20.0f, 5.0f)
        // 10 + 20 + 5 = 35, all of it inside the max of 100, so all of it is consumed.
        assertEquals(35.0f, scroll.scope.y)
        assertEquals(35.0f, scroll.logic.consumed)
        // The event behind 20 was queued, so it was merged into that scroll; all were recorded.
        assertEquals(listOf(20.0f, 5.0f, 0.0f), scroll.handler.velocityTracker.yTracker.dataPoints.map { it.second })
        // reverse flips the direction, giving -35.
        assertEquals(-35.0f, Scroll(true, 100.0f, 10.0f, 20.0f, 5.0f).scope.y)
        val bounded = Scroll(false, 25.0f, 10.0f, 20.0f)
        // With max 25, the 10 + 20 = 30 is cut to 25, and only 25 is consumed.
        assertEquals(25.0f, bounded.scope.y)
        assertEquals(25.0f, bounded.logic.consumed)
    }
}
