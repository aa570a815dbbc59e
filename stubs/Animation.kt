// Stand-in for the UI toolkit's animation pieces and the display's frame clock.
package unnamed

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlin.coroutines.AbstractCoroutineContextElement

// The display's frame clock: a frame is a short delay.
class FrameClock : AbstractCoroutineContextElement(FrameClock) {
    companion object Key : kotlin.coroutines.CoroutineContext.Key<FrameClock>

    suspend fun awaitFrame(callback: Lambda1?): Any? {
        delay(16)
        return callback?.invoke(System.nanoTime())
    }

    fun withFrameNanos(callback: Lambda1?, continuation: Continuation): Any? = bridge(continuation) { awaitFrame(callback) }
}

suspend fun awaitFrame(callback: Lambda1?): Any? = CoroutineHelpers.frameClock(currentCoroutineContext()).awaitFrame(callback)

class AnimationVector1D(@JvmField var value: Float) {
    // Any index sets the value here, whereas the toolkit's one-dimensional vector only takes index
    // 0.
    fun set(value: Float, index: Int) {
        this.value = value
    }
}

// A linear animation over a duration.
class AnimationSpec(@JvmField val durationNanos: Long) {
    fun getVelocityFromNanos(playTimeNanos: Long, start: AnimationVector1D, target: AnimationVector1D, initialVelocity: AnimationVector1D): AnimationVector1D =
        AnimationVector1D(if (playTimeNanos < durationNanos) (target.value - start.value) / (durationNanos / 1E9f) else 0.0f)
}

enum class AnimationEndReason { Finished }

class AnimationResult(@JvmField val endReason: AnimationEndReason)

class Animatable(@Volatile @JvmField var value: Float) {
    /**
     * Only sets the value; the toolkit's snapTo also stops an animation that is running.
     */
    fun snapTo(continuation: Continuation, value: Float): Any? {
        this.value = value
        return UnitValue.INSTANCE
    }

    companion object {
        // Moves the value to the target frame by frame over the spec's duration.
        fun animateToDefault(
            animatable: Animatable?,
            target: Float,
            spec: AnimationSpec?,
            initialVelocity: Any?,
            block: Lambda1?,
            continuation: Continuation,
            defaults: Int
        ): Any? = bridge(continuation) {
            // The move here is always linear in time and ignores initialVelocity. The toolkit's
            // animateTo follows the curve its spec defines and starts from the given velocity.
            val start = animatable!!.value
            var startNanos = -1L
            var fraction = 0.0f
            while (fraction < 1.0f) {
                awaitFrame { now ->
                    if (startNanos < 0) startNanos = now as Long
                    fraction = if (spec!!.durationNanos <= 0) 1.0f else minOf(1.0f, (now as Long - startNanos).toFloat() / spec.durationNanos)
                    animatable.value = start + (target - start) * fraction
                    block?.invoke(animatable)
                }
            }
            AnimationResult(AnimationEndReason.Finished)
        }
    }
}

// Stand-in for the toolkit's transition: a target, a play time and whether its animations run.
class Transition(@JvmField val totalDurationNanos: Long) {
    @JvmField
    var targetState: Any? = null

    @JvmField
    var playTimeNanos = 0L

    @JvmField
    @Volatile
    var isRunning = false

    fun updateTarget(target: Any?) {
        targetState = target
        isRunning = true
    }

    fun setPlayTimeNanos(nanos: Long) {
        playTimeNanos = nanos
    }

    fun onTransitionEnd() {
        isRunning = false
    }
}

class SeekingAnimationState {
    @JvmField
    var animationSpec: AnimationSpec? = null

    @JvmField
    var initialVelocity: AnimationVector1D? = null

    @JvmField
    var progressNanos = 0L

    @JvmField
    val start = AnimationVector1D(0.0f)

    @JvmField
    var durationNanos = 0L

    @JvmField
    var isComplete = false

    @JvmField
    var value = 0.0f

    @JvmField
    var animationSpecDuration = 0L
}

class SeekableTransitionState(initialState: Any?, @JvmField val transition: Transition) {
    @JvmField
    val targetStateHolder = StateSource(initialState)

    @JvmField
    val currentStateHolder = StateSource(initialState)

    @JvmField
    val fractionHolder = MutableFloatState(0.0f)

    @JvmField
    val compositionMutex = Mutex()

    // The target the composition last composed.
    @JvmField
    @Volatile
    var composedTargetState: Any? = initialState

    @JvmField
    var lastFrameTimeNanos = Long.MIN_VALUE

    @JvmField
    var currentAnimation: SeekingAnimationState? = null

    val totalDurationNanos: Long
        get() = transition.totalDurationNanos

    // Runs after each frame: records its time and composes the current target.
    @JvmField
    val frameCallback: Lambda1 = { frameTimeNanos ->
        lastFrameTimeNanos = frameTimeNanos as Long
        composedTargetState = targetStateHolder.getValue()
    }

    fun setFraction(fraction: Float) = fractionHolder.setFloatValue(fraction)

    fun setCurrentState(state: Any?) = currentStateHolder.setValue(state)

    fun doOneFrame(continuation: Continuation): Any? = bridge(continuation) { awaitFrame(frameCallback) }

    companion object {
        @JvmField
        val ZERO_VELOCITY = AnimationVector1D(0.0f)

        @JvmField
        val TARGET_VECTOR = AnimationVector1D(1.0f)

        // Ends the current animation where it stands.
        fun moveAnimationToInitialState(state: SeekableTransitionState) {
            state.currentAnimation?.isComplete = true
            state.currentAnimation = null
        }

        fun waitForComposition(state: SeekableTransitionState, continuation: Continuation): Any? = bridge(continuation) {
            while (state.composedTargetState != state.targetStateHolder.getValue()) awaitFrame(state.frameCallback)
        }

        // Advances the current animation frame by frame, moving the fraction to 1 over its animationSpecDuration.
        fun runAnimations(state: SeekableTransitionState, continuation: Continuation): Any? = bridge(continuation) {
            val animation = state.currentAnimation
            var startNanos = -1L
            while (animation != null && !animation.isComplete) {
                awaitFrame { now ->
                    state.frameCallback(now)
                    if (startNanos < 0) startNanos = now as Long
                    animation.progressNanos = now as Long - startNanos
                    val played = if (animation.animationSpecDuration <= 0) 1.0f
                    else minOf(1.0f, animation.progressNanos.toFloat() / animation.animationSpecDuration)
                    animation.value = animation.start.value + (1.0f - animation.start.value) * played
                    animation.isComplete = played >= 1.0f
                    state.setFraction(animation.value)
                    state.transition.setPlayTimeNanos((animation.value * state.totalDurationNanos).toLong())
                }
            }
        }

        // Waits until the transition's animations are done.
        fun waitForAnimations(state: SeekableTransitionState, continuation: Continuation): Any? = bridge(continuation) {
            while (state.transition.isRunning) awaitFrame(null)
        }
    }
}
