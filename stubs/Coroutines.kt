// Stand-in for the coroutine runtime calls in their continuation-passing form; kotlinx.coroutines does the work.
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex as KotlinxMutex
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

typealias CoroutineScope = kotlinx.coroutines.CoroutineScope
typealias CoroutineContext = kotlin.coroutines.CoroutineContext
typealias Job = kotlinx.coroutines.Job
typealias ChildJob = kotlinx.coroutines.CompletableJob
typealias Deferred = kotlinx.coroutines.Deferred<Any?>
typealias CoroutineDispatcher = kotlinx.coroutines.CoroutineDispatcher
typealias Channel = kotlinx.coroutines.channels.Channel<Any?>
typealias Flow = kotlinx.coroutines.flow.Flow<Any?>
typealias FlowCollector = kotlinx.coroutines.flow.FlowCollector<Any?>
typealias ProducerScope = kotlinx.coroutines.channels.ProducerScope<Any?>

fun ChildJob(parent: Job?): ChildJob = kotlinx.coroutines.Job(parent)

// Runs suspend code for a caller that passes its continuation.
fun bridge(continuation: Continuation, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(continuation)

// Runs a lambda of the state-machine world from suspend code.
suspend fun callLambda(lambda: Lambda2, argument: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { lambda.invoke(argument, it) }

fun CoroutineScope.coroutineContext(): CoroutineContext = coroutineContext

fun Job.isCancelled(): Boolean = isCancelled

@OptIn(InternalCoroutinesApi::class)
fun Job.cancellationException(): CancellationException = getCancellationException()

fun Job.join(continuation: Continuation): Any? = bridge(continuation) { join() }

fun Channel.receive(continuation: Continuation): Any? = bridge(continuation) { receive() }

fun FlowCollector.emit(value: Any?, continuation: Continuation): Any? = bridge(continuation) { emit(value) }

fun Flow.collect(action: Lambda2, continuation: Continuation): Any? =
    bridge(continuation) { collect { callLambda(action, it) } }

fun <T> kotlinx.coroutines.flow.StateFlow<T>.getValue(): T = value

object JobHelpers {
    /**
     * A context without a Job gives a NullPointerException here, where kotlinx.coroutines'
     * CoroutineContext.job throws IllegalStateException.
     */
    fun jobOf(context: CoroutineContext): Job = context[Job]!!
}

object Cancellations {
    fun create(message: String, cause: Throwable?): CancellationException = CancellationException(message, cause)
}

object CoroutineBuilders {
    fun launch(scope: CoroutineScope?, context: CoroutineContext?, block: Lambda2, defaults: Int): Job =
        scope!!.launch(context ?: EmptyCoroutineContext) { callLambda(block, this) }

    fun async(scope: CoroutineScope?, context: CoroutineContext?, block: Lambda2, defaults: Int): Deferred =
        scope!!.async(context ?: EmptyCoroutineContext) { callLambda(block, this) }

    fun withContext(context: CoroutineContext?, block: Lambda2, continuation: Continuation): Any? =
        bridge(continuation) { kotlinx.coroutines.withContext(context ?: EmptyCoroutineContext) { callLambda(block, this) } }
}

object CoroutineHelpers {
    fun createChannel(capacity: Int, defaults: Int, onUndelivered: ((Any?) -> Unit)?): Channel =
        kotlinx.coroutines.channels.Channel(capacity, BufferOverflow.SUSPEND, onUndelivered)

    fun coroutineScope(block: Lambda2, continuation: Continuation): Any? =
        bridge(continuation) { kotlinx.coroutines.coroutineScope { callLambda(block, this) } }

    fun frameClock(context: CoroutineContext): FrameClock = context[FrameClock]!!
}

object Awaits {
    fun awaitAll(deferreds: List<Deferred?>, continuation: Continuation): Any? =
        bridge(continuation) { kotlinx.coroutines.awaitAll(*deferreds.map { it!! }.toTypedArray()) }
}

// A mutex taken in continuation-passing form.
class Mutex {
    private val mutex = KotlinxMutex()

    fun lock(continuation: Continuation): Any? = bridge(continuation) { mutex.lock() }

    fun unlock(owner: Any?) = mutex.unlock(owner)
}
