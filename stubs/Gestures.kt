// Stand-in for the UI toolkit's pointer input, press and drag-scroll pieces; pointer events are fed by the view's owner.
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.math.max
import kotlin.math.min

// Packs an offset: x float bits in the high 32 bits, y in the low 32.
fun offsetOf(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

fun offsetX(offset: Long): Float = Float.fromBits((offset shr 32).toInt())

fun offsetY(offset: Long): Float = Float.fromBits(offset.toInt())

enum class PointerEventType { Down, Up, Cancel }

class PointerEvent(@JvmField val type: PointerEventType, @JvmField val position: Long)

// Pointer input of a view: the events a device sends.
class GestureScope {
    private val events = kotlinx.coroutines.channels.Channel<PointerEvent>(UNLIMITED)

    fun send(type: PointerEventType, position: Long) {
        events.trySend(PointerEvent(type, position))
    }

    suspend fun awaitEvent(vararg types: PointerEventType): PointerEvent {
        while (true) {
            val event = events.receive()
            if (event.type in types) return event
        }
    }
}

object Gestures {
    // Runs the block for one gesture after another until cancelled.
    fun awaitEachGesture(input: GestureScope?, block: Lambda2, continuation: Continuation): Any? = bridge(continuation) {
        // Calls the block again as soon as it returns, while the toolkit's awaitEachGesture first
        // waits for every pointer to be lifted.
        while (true) {
            currentCoroutineContext().ensureActive()
            callLambda(block, input)
        }
    }

    fun awaitEvent(input: GestureScope?, types: Array<PointerEventType>, continuation: Continuation): Any? =
        bridge(continuation) { input!!.awaitEvent(*types) }
}

class PressScope {
    @Volatile
    private var outcome = CompletableDeferred<Boolean>()

    fun reset() {
        outcome = CompletableDeferred()
    }

    fun release() {
        outcome.complete(true)
    }

    fun cancel() {
        outcome.complete(false)
    }

    // True once the press is released, false when it is cancelled.
    suspend fun tryAwaitRelease(): Boolean = outcome.await()
}

class DragEvent(@JvmField val delta: Long, @JvmField val timeMillis: Long, @JvmField val isStop: Boolean) {
    fun plus(other: DragEvent): DragEvent = DragEvent(
        offsetOf(offsetX(delta) + offsetX(other.delta), offsetY(delta) + offsetY(other.delta)),
        max(timeMillis, other.timeMillis),
        other.isStop
    )
}

class AxisVelocityTracker {
    // Recorded (time, value) points.
    @JvmField
    val dataPoints = ArrayList<Pair<Long, Float>>()

    fun addDataPoint(value: Float, timeMillis: Long) {
        dataPoints.add(timeMillis to value)
    }
}

class VelocityTracker {
    @JvmField
    val xTracker = AxisVelocityTracker()

    @JvmField
    val yTracker = AxisVelocityTracker()
}

class DragHandler(@JvmField val scrollLogic: ScrollLogic, @JvmField val dragEvents: Channel) {
    @JvmField
    val velocityTracker = VelocityTracker()

    companion object {
        fun pollEvent(channel: Channel): DragEvent? = channel.tryReceive().getOrNull() as DragEvent?
    }
}

class ScrollLogic(@JvmField val vertical: Boolean, @JvmField val reverseDirection: Boolean) {
    // What scrolls have consumed so far along the axis.
    @JvmField
    var consumed = 0.0f

    fun axisValue(offset: Long): Float = if (vertical) offsetY(offset) else offsetX(offset)

    fun toOffset(value: Float): Long = if (vertical) offsetOf(0.0f, value) else offsetOf(value, 0.0f)

    fun reverseIfNeeded(value: Float): Float = if (reverseDirection) -value else value

    fun reverseOffsetIfNeeded(offset: Long): Long =
        if (reverseDirection) offsetOf(-offsetX(offset), -offsetY(offset)) else offset

    fun consumeDelta(value: Float) {
        consumed += value
    }
}

// Stand-in for a scrollable's state, scrolled through its scroll logic: a position within bounds on both axes.
class ScrollScope(@JvmField val logic: ScrollLogic, @JvmField val minPosition: Float, @JvmField val maxPosition: Float) {
    @JvmField
    var x = 0.0f

    @JvmField
    var y = 0.0f

    // Moves the position by the offset, reversed where the logic asks, and returns the offset consumed.
    fun scrollBy(source: Int, offset: Long): Long {
        val delta = logic.reverseOffsetIfNeeded(offset)
        val newX = min(maxPosition, max(minPosition, x + offsetX(delta)))
        val newY = min(maxPosition, max(minPosition, y + offsetY(delta)))
        val consumed = offsetOf(newX - x, newY - y)
        x = newX
        y = newY
        return logic.reverseOffsetIfNeeded(consumed)
    }
}
