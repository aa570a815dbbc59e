// Stand-in for the Kotlin runtime pieces the state machines are written against: the suspend-lambda base class and the intrinsic helpers.
package unnamed

import kotlin.coroutines.CoroutineContext as KotlinCoroutineContext

typealias Continuation = kotlin.coroutines.Continuation<Any?>
typealias Lambda0 = () -> Any?
typealias Lambda1 = (Any?) -> Any?
typealias Lambda2 = (Any?, Any?) -> Any?
typealias Lambda3 = (Any?, Any?, Any?) -> Any?

// A suspend lambda: create copies it for one start, invokeSuspend runs its body from the current label.
abstract class SuspendLambda(@JvmField val arity: Int, @JvmField val completion: Continuation?) : Continuation {
    override val context: KotlinCoroutineContext
        get() = completion!!.context

    abstract fun create(continuation: Continuation?, value: Any?): Continuation?

    // Starts a fresh copy with the argument, as a suspend lambda of one argument is started.
    open fun invoke(arg: Any?, continuation: Any?): Any? =
        (create(continuation as Continuation?, arg) as SuspendLambda).invokeSuspend(UnitValue.INSTANCE)

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result.getOrElse { Results.Failure(it) })
            if (value === CoroutineSingletons.COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Resumes the completion directly, one call deeper per frame, whereas the Kotlin runtime
        // unwinds chained continuations in a loop and releases the intercepted continuation.
        completion!!.resumeWith(outcome)
    }
}

fun Continuation.getContext(): KotlinCoroutineContext = context

object CoroutineSingletons {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

object Results {
    // The value a body is resumed with when the awaited call failed.
    class Failure(@JvmField val exception: Throwable)

    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }
}

// The value a suspend call typed Result gives, whether it returns at once or resumes.
class ResultHolder(@JvmField val value: Any?)

// The failed value of a suspend call typed Result.
class FailureResult(@JvmField val exception: Throwable)

object UnitValue {
    @JvmField
    val INSTANCE: Any = Unit
}

object Errors {
    fun illegalState(message: String) {
        throw IllegalStateException(message)
    }

    fun illegalArgument(message: String) {
        throw IllegalArgumentException(message)
    }
}

object Preconditions {
    fun throwIllegalState(message: String) {
        throw IllegalStateException(message)
    }
}

object RuntimeErrors {
    fun fail(message: String) {
        throw IllegalStateException(message)
    }
}

object Failures {
    fun fail() {
        throw IllegalStateException("unreachable item")
    }
}

class NothingValueException : RuntimeException()

object Equality {
    fun areEqual(first: Any?, second: Any?): Boolean = first == second
}

object MathHelpers {
    /**
     * NaN gives 0 here, whereas Kotlin's roundToLong throws IllegalArgumentException for NaN.
     */
    fun roundToLong(value: Double): Long = Math.round(value)
}

object ListHelpers {
    fun <T> plus(list: List<T>, element: T): List<T> = list + element
}

object CommonHelpers {
    fun <T> listOf(elements: Array<T>): List<T> = elements.asList()

    // Closes the field's input session and clears it.
    fun release(state: TextFieldState?) {
        state?.inputSession?.close()
        state?.inputSession = null
    }
}

class ObjectRef {
    @JvmField
    var element: Any? = null
}

data class ValuePair(@JvmField val first: Any?, @JvmField val second: Any?)

class PendingEntry(@JvmField val kind: Int, @JvmField val value: Any?)
