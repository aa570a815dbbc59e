/*
 * Implements nineteen separate suspend lambdas in one class. `variant`, fixed at construction,
 * picks the body that `invokeSuspend` runs, and `label` records where that body resumes after a
 * suspension. The five slots `first` to `fifth` hold both the values a lambda captured and the
 * locals it must keep across a suspension point, so their meaning differs per variant. `invoke`
 * first calls `create`, which builds a fresh instance with label 0, copies the captured slots and
 * stores the call argument in a variant-specific slot; it then runs that copy with Unit as the
 * initial result. Each body returns COROUTINE_SUSPENDED when a callee suspends, and is later
 * re-entered through `invokeSuspend` with the callee's result, reading its saved slots back
 * according to `label`.
 */
package unnamed

import day.vitayuzu.neodb.util.EntryType
import java.nio.charset.Charset
import java.util.ArrayList

// Several suspend lambdas share this class; `variant` selects the body that runs.
class SuspendStateMachine : SuspendLambda, Lambda2 {
    /**
     * Resume point of the running body: 0 means start, and each body writes the next value just
     * before a suspending call so that the following `invokeSuspend` resumes from there. A value a
     * body does not expect leads to the "call to 'resume' before 'invoke'" error.
     */
    @JvmField
    var label: Int = 0

    /**
     * Set once by the constructor and never changed. `create` passes it on to the copy, except
     * that any value outside 0..17 becomes 18, the body run by the `else` branch of
     * `invokeSuspend`.
     */
    @JvmField
    val variant: Int

    /**
     * Most variants receive the `invoke` argument here through `create`: the coroutine scope of
     * variants 0, 1, 2 and 17, and the scroll scope of variant 18. Several bodies also reuse it to
     * save a local before suspending, so its content is not stable across labels.
     */
    @JvmField
    var first: Any? = null

    /**
     * Captured by some constructors and used as a save slot by other bodies, for example for the
     * pooled buffer of variant 1, the job of variant 14 and the mutex of variant 15.
     */
    @JvmField
    var second: Any? = null

    /**
     * Captured by some constructors and used by other bodies to survive a suspension, for example
     * for the close failure of variant 2, the repository of variant 12 and the locked state of
     * variant 15.
     */
    @JvmField
    var third: Any? = null

    /**
     * Usually a captured value; in variant 16 it receives the FlowCollector passed to `invoke`,
     * and that body writes it back before every suspension.
     */
    @JvmField
    var fourth: Any? = null

    /**
     * The only slot declared `val`: every constructor assigns it once, and `create` copies it
     * unchanged. It therefore holds a captured value that every label of a body can read without
     * having saved it.
     */
    @JvmField
    val fifth: Any?

    constructor(
        scope: GestureScope?,
        onPress: Lambda3?,
        onTap: Lambda1?,
        pressScope: PressScope?,
        continuation: Continuation?
    ) : super(2, continuation) {
        // Variant 17 keeps onTap in third and onPress in fourth, the reverse of the parameter
        // order. `create` and the variant 17 body read them back from the same slots, so all three
        // must change together.
        variant = 17
        second = scope
        fourth = onPress
        third = onTap
        fifth = pressScope
    }

    /**
     * Variant 16 captures only the value producer. The FlowCollector it emits to is put into
     * fourth by `create` when the lambda is invoked.
     */
    constructor(producer: Lambda0?, continuation: Continuation?) : super(2, continuation) {
        variant = 16
        fifth = producer
    }

    constructor(
        transitionState: SeekableTransitionState?,
        target: Any?,
        transition: Transition?,
        continuation: Continuation?
    ) : super(2, continuation) {
        // The target goes into first here, and `create` for variant 15 copies first, so the target
        // travels with each fresh copy rather than arriving as the invoke argument.
        variant = 15
        fourth = transitionState
        first = target
        fifth = transition
    }

    /**
     * Generic two-slot form used by `create` for variants 2, 5 and 12; first, second and third
     * start null.
     */
    constructor(fourthValue: Any?, fifthValue: Any?, continuation: Continuation?, variant: Int) : super(2, continuation) {
        this.variant = variant
        fourth = fourthValue
        fifth = fifthValue
    }

    /**
     * Three-slot form used for variants 1, 10, 11, 14 and 18, leaving first and second null until
     * `create` or the body fills them.
     */
    constructor(
        thirdValue: Any?,
        fourthValue: Any?,
        fifthValue: Any?,
        continuation: Continuation?,
        variant: Int
    ) : super(2, continuation) {
        this.variant = variant
        third = thirdValue
        fourth = fourthValue
        fifth = fifthValue
    }

    /**
     * Four-slot form used for variants 0, 6, 7 and 9, leaving first for the invoke argument or a
     * saved local.
     */
    constructor(
        secondValue: Any?,
        thirdValue: Any?,
        fourthValue: Any?,
        fifthValue: Any?,
        continuation: Continuation?,
        variant: Int
    ) : super(2, continuation) {
        this.variant = variant
        second = secondValue
        third = thirdValue
        fourth = fourthValue
        fifth = fifthValue
    }

    /**
     * Full form used for variants 3, 4, 8 and 13, where `create` copies all five slots and ignores
     * the invoke argument.
     */
    constructor(
        firstValue: Any?,
        secondValue: Any?,
        thirdValue: Any?,
        fourthValue: Any?,
        fifthValue: Any?,
        continuation: Continuation?,
        variant: Int
    ) : super(2, continuation) {
        this.variant = variant
        first = firstValue
        second = secondValue
        third = thirdValue
        fourth = fourthValue
        fifth = fifthValue
    }

    /**
     * Body of variant 16: it emits the producer's value once, then re-reads the value each time
     * the channel delivers a notification and emits again only if the value changed. The label
     * marks the pending call: 1 is the first emit, 2 is channel.receive and 3 is an emit inside
     * the loop. Before each of these calls the collector, observer, channel and last emitted value
     * are saved to fourth, second, third and first.
     */
    private fun collectSnapshotFlow(result: Any?): Any? {
        val producer = fifth as Lambda0?
        val currentLabel = label
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        val collector: FlowCollector
        val observer: SnapshotFlowObserver
        val channel: Channel
        var lastValue: Any?
        when (currentLabel) {
            // First entry: the observer gets a fresh ObservationHandle, a channel is created, and
            // no value has been emitted yet.
            0 -> {
                Results.throwOnFailure(result)
                collector = fourth as FlowCollector
                observer = SnapshotFlowObserver()
                observer.observerHandle = ObservationHandle()
                channel = CoroutineHelpers.createChannel(1, 6, null)
                lastValue = null
            }
            // After any suspension the four locals come back from their slots. At labels 1 and 3,
            // first holds the value whose emit just finished, which becomes the baseline for the
            // next comparison.
            1, 2, 3 -> {
                lastValue = first
                channel = third as Channel
                observer = second as SnapshotFlowObserver
                collector = fourth as FlowCollector
            }
            else -> {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        try {
            if (currentLabel == 0) {
                // The initial value is emitted without any comparison, so a null first read is
                // still sent.
                lastValue = observer.readValue(channel, producer)
                fourth = collector
                second = observer
                third = channel
                first = lastValue
                label = 1
                if (collector.emit(lastValue, this) === suspended) {
                    return suspended
                }
            } else {
                Results.throwOnFailure(result)
            }
            // Labels 1 and 3 mean an emit just finished, so the body waits on channel.receive
            // next. Label 2 means that receive itself has just completed, so the body goes
            // straight to the re-read inside the loop.
            if (currentLabel != 2) {
                fourth = collector
                second = observer
                third = channel
                first = lastValue
                label = 2
                if (channel.receive(this) === suspended) {
                    return suspended
                }
            }
            // Re-read after every change notification and emit only when the value differs.
            do {
                val value = observer.readValue(channel, producer)
                // Example: with lastValue 3, a notification whose re-read gives 3 emits nothing
                // and the loop goes back to waiting. A re-read of 4 is emitted, and 4 becomes the
                // new baseline.
                if (!Equality.areEqual(value, lastValue)) {
                    fourth = collector
                    second = observer
                    third = channel
                    first = value
                    label = 3
                    if (collector.emit(value, this) === suspended) {
                        return suspended
                    }
                    // lastValue only advances here when the emit returned without suspending. On
                    // the suspended path the same update happens on resume, when first is
                    // restored.
                    lastValue = value
                }
                fourth = collector
                second = observer
                third = channel
                first = lastValue
                label = 2
            } while (channel.receive(this) !== suspended)
            return suspended
        } catch (e: Throwable) {
            // Any exception, including cancellation while suspended, removes the channel from the
            // observer's registration and disposes the registration before rethrowing. If no
            // registration is found at the second read, Preconditions.throwIllegalState is called.
            val registration = observer.observerHandle as ObserverRegistration?
            registration?.remove(channel)
            val current = observer.observerHandle as ObserverRegistration?
            if (current == null) {
                Preconditions.throwIllegalState("Called dispose on a manager that has been disposed of")
            }
            current!!.dispose()
            observer.observerHandle = null
            throw e
        }
    }

    /**
     * Body of variant 14: it claims the Recomposer for the calling job, hooks it into snapshot
     * applies and the list of running recomposers, and invalidates all known compositions. It then
     * runs the block from fourth, with the clock from fifth, inside coroutineScope. Whether that
     * block returns at once, resumes later or fails, the same cleanup at the end undoes each
     * registration and only then rethrows the stored failure.
     */
    private fun runRecomposition(result: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        val currentLabel = label
        val callingJob: Job
        val unregisterHandle: ApplyObserverHandle
        var failure: Throwable? = null
        if (currentLabel == 0) {
            Results.throwOnFailure(result)
            // The job of the scope in first is recorded as runnerJob. It is saved in first again
            // before suspending, so that the cleanup after a resume can compare against it.
            callingJob = JobHelpers.jobOf((first as CoroutineScope).coroutineContext())
            val recomposer = third as Recomposer
            // All start checks and the runnerJob assignment run under stateLock, so two callers
            // cannot both pass the "already running" check.
            synchronized(recomposer.stateLock) {
                val closeCause = recomposer.closeCause
                if (closeCause != null) {
                    throw closeCause
                }
                // Any state ordered at or below ShuttingDown is refused, so a recomposer that is
                // shutting down or already shut down cannot be started.
                if (recomposer.stateFlow.getValue().compareTo(RecomposerState.ShuttingDown) <= 0) {
                    throw IllegalStateException("Recomposer shut down")
                }
                if (recomposer.runnerJob != null) {
                    throw IllegalStateException("Recomposer already running")
                }
                recomposer.runnerJob = callingJob
                if (recomposer.deriveStateLocked() != null) {
                    RuntimeErrors.fail("called outside of runRecomposeAndApplyChanges")
                }
            }
            val applyObserver = ObserverLambda(18, recomposer)
            Snapshots.advanceGlobalSnapshot(Snapshots.emptyObserver)
            synchronized(Snapshots.lock) {
                Snapshots.applyObservers = ListHelpers.plus(Snapshots.applyObservers, applyObserver)
            }
            unregisterHandle = ApplyObserverHandle(applyObserver)
            val info = recomposer.recomposerInfo
            // Lock-free add of this recomposer's info, retried until compareAndSet succeeds. If
            // add returns the same instance the set is unchanged, and no write is attempted.
            do {
                val running = Recomposer.runningRecomposers
                val current = running.getValue()
                val updated = current.add(info)
            } while (current !== updated && !running.compareAndSet(current, updated))
            try {
                // The list of compositions is taken under stateLock and then walked outside the
                // lock.
                val compositions = synchronized(recomposer.stateLock) {
                    recomposer.knownCompositionsLocked()
                }
                val size = compositions.size
                // Invalidate every known composition, since changes were not observed before now.
                for (index in 0 until size) {
                    // Each slot is checked on its own: only RecomposeScope entries with a non-null
                    // owner are invalidated, and every other slot value is skipped.
                    for (slot in (compositions[index] as CompositionImpl).slotTable.slots) {
                        val scope = slot as? RecomposeScope
                        if (scope != null) {
                            val scopeOwner = scope.owner
                            scopeOwner?.invalidate(scope, null)
                        }
                    }
                }
                // first and second are overwritten with the job and the handle here because only
                // the slots survive a suspension; the resume branch reads them back.
                val block = ScopedSuspendLambda(fourth as RecompositionBlock?, fifth as FrameClock?, null, 5)
                first = callingJob
                second = unregisterHandle
                label = 1
                if (CoroutineHelpers.coroutineScope(block, this) === suspended) {
                    return suspended
                }
            } catch (e: Throwable) {
                failure = e
            }
        } else {
            // Label 1: coroutineScope has resumed, and a failed result becomes the stored failure
            // in the same way as on the first pass.
            if (currentLabel != 1) {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            unregisterHandle = second as ApplyObserverHandle
            callingJob = first as Job
            try {
                Results.throwOnFailure(result)
            } catch (e: Throwable) {
                failure = e
            }
        }
        // The cleanup undoes setup in reverse order: first the apply observer, then runnerJob,
        // then the entry in the running list.
        unregisterHandle.dispose()
        val recomposer = third as Recomposer
        synchronized(recomposer.stateLock) {
            // runnerJob is cleared only while it is still this caller's job, so the cleanup never
            // detaches a different runner.
            if (recomposer.runnerJob === callingJob) {
                recomposer.runnerJob = null
            }
            if (recomposer.deriveStateLocked() != null) {
                RuntimeErrors.fail("called outside of runRecomposeAndApplyChanges")
            }
        }
        val info = recomposer.recomposerInfo
        // Same compare-and-set retry as the add, here using remove; if the info is already absent
        // the set stays unchanged.
        do {
            val running = Recomposer.runningRecomposers
            val current = running.getValue()
            val updated = current.remove(info)
        } while (current !== updated && !running.compareAndSet(current, updated))
        if (failure != null) {
            throw failure
        }
        return UnitValue.INSTANCE
    }

    /**
     * Each call builds a new instance through create, so the captured values are reused while the
     * label and saved locals start fresh. For variants 0 and 16 the result of invokeSuspend is
     * dropped and COROUTINE_SUSPENDED is returned instead. Variant 0 returns COROUTINE_SUSPENDED
     * after startInput, and the loop of variant 16 ends only by suspending or by throwing.
     */
    override fun invoke(arg: Any?, continuation: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        val unitResult = UnitValue.INSTANCE
        val lambda = create(continuation as Continuation?, arg) as SuspendStateMachine
        return when (variant) {
            0, 16 -> {
                lambda.invokeSuspend(unitResult)
                suspended
            }
            else -> lambda.invokeSuspend(unitResult)
        }
    }

    /**
     * Copies the captured slots into a fresh instance of the same variant and puts the invoke
     * argument where that variant's body expects it. That is first for most variants, third for
     * variant 5 and fourth for variant 16. Variants 3, 4, 8, 9, 12, 13 and 15 do not store the
     * argument.
     */
    override fun create(continuation: Continuation?, value: Any?): Continuation? {
        val captured = fifth
        when (variant) {
            0 -> {
                val lambda = SuspendStateMachine(second, third, fourth, captured, continuation, 0)
                lambda.first = value
                return lambda
            }
            1 -> {
                val lambda = SuspendStateMachine(third, fourth, captured, continuation, 1)
                lambda.first = value
                return lambda
            }
            2 -> {
                val lambda = SuspendStateMachine(fourth, captured, continuation, 2)
                lambda.first = value
                return lambda
            }
            // For these variants first is a captured value, so it is copied and the argument is
            // ignored.
            3 -> return SuspendStateMachine(first, second, third, fourth, captured, continuation, 3)
            4 -> return SuspendStateMachine(first, second, third, fourth, captured, continuation, 4)
            5 -> {
                val lambda = SuspendStateMachine(fourth, captured, continuation, 5)
                lambda.third = value
                return lambda
            }
            6 -> {
                val lambda = SuspendStateMachine(second, third, fourth, captured, continuation, 6)
                lambda.first = value
                return lambda
            }
            7 -> {
                val lambda = SuspendStateMachine(second, third, fourth, captured, continuation, 7)
                lambda.first = value
                return lambda
            }
            8 -> return SuspendStateMachine(first, second, third, fourth, captured, continuation, 8)
            9 -> return SuspendStateMachine(second, third, fourth, captured, continuation, 9)
            10 -> {
                val lambda = SuspendStateMachine(third, fourth, captured, continuation, 10)
                lambda.first = value
                return lambda
            }
            11 -> {
                val lambda = SuspendStateMachine(third, fourth, captured, continuation, 11)
                lambda.first = value
                return lambda
            }
            12 -> return SuspendStateMachine(fourth, captured, continuation, 12)
            13 -> return SuspendStateMachine(first, second, third, fourth, captured, continuation, 13)
            14 -> {
                val lambda = SuspendStateMachine(third, fourth, captured, continuation, 14)
                lambda.first = value
                return lambda
            }
            // The typed constructor keeps the captured target in first, and the argument is not
            // used.
            15 -> return SuspendStateMachine(fourth as SeekableTransitionState?, first, captured as Transition?, continuation)
            16 -> {
                val lambda = SuspendStateMachine(captured as Lambda0?, continuation)
                lambda.fourth = value
                return lambda
            }
            // Passing fourth as the onPress parameter and third as onTap puts each value back into
            // the slot it came from, given the swapped assignments in that constructor.
            17 -> {
                val lambda = SuspendStateMachine(
                    second as GestureScope?,
                    fourth as Lambda3?,
                    third as Lambda1?,
                    captured as PressScope?,
                    continuation
                )
                lambda.first = value
                return lambda
            }
            else -> {
                // Any variant value not matched above is rebuilt as variant 18.
                val lambda = SuspendStateMachine(third, fourth, captured, continuation, 18)
                lambda.first = value
                return lambda
            }
        }
    }

    /**
     * Dispatches on variant. Each branch is a separate state machine, and the meaning of label and
     * of each slot is local to that branch.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val unitResult = UnitValue.INSTANCE
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        when (variant) {
            // Variant 0: builds a TextInputSession on the host's view and hands it to the optional
            // callback in third and to holder.session. It then starts input and stays suspended,
            // and it resets holder.session to null whenever it ends by throwing.
            0 -> {
                val holder = fourth as SessionHolder
                val host = second as TextInputHost
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        Results.throwOnFailure(result)
                        // Any normal resume is turned into NothingValueException, so this body
                        // only ends by throwing, and the catch clears holder.session before
                        // rethrowing.
                        throw NothingValueException()
                    } catch (e: Throwable) {
                        holder.session = null
                        throw e
                    }
                }
                Results.throwOnFailure(result)
                val scope = first as CoroutineScope?
                val inputManager = SharedHolder(host.view)
                val adapter = InputConfigAdapter(fifth as InputSessionConfig?)
                val session = TextInputSession(host.view, adapter, inputManager)
                // The extra coroutine is launched only while InputFlags.enabled is set, and it
                // shares the same holder and inputManager.
                if (InputFlags.enabled) {
                    CoroutineBuilders.launch(scope, null, InputSuspendLambda(holder, inputManager, null, 3), 3)
                }
                val onSession = third as Lambda1?
                onSession?.invoke(session)
                // The session is published before startInput, so holder.session is non-null for
                // the whole time input runs.
                holder.session = session
                try {
                    label = 1
                    host.startInput(session, this)
                    // COROUTINE_SUSPENDED is returned whatever startInput returns; the body
                    // resumes only through the continuation passed to that call.
                    return suspended
                } catch (e: Throwable) {
                    holder.session = null
                    throw e
                }
            }
            // Variant 1: copies the source channel into both target channels chunk by chunk, using
            // one pooled buffer. Label 1 resumes after readAvailable with the byte count, and
            // label 2 resumes after both writes finish. The scope and buffer are kept in first and
            // second across each suspension.
            1 -> {
                val source = third as ByteReadChannel
                val secondTarget = fifth as ByteChannel
                val firstTarget = fourth as ByteChannel
                val scope = first as CoroutineScope?
                val buffer: ByteArray
                var readCount: Any? = null
                var hasReadCount = false
                var failure: Throwable? = null
                when (label) {
                    0 -> {
                        Results.throwOnFailure(result)
                        // The buffer is borrowed only on the first entry; later labels take it
                        // from second, so one buffer serves the whole run.
                        buffer = BufferPools.DEFAULT.borrow() as ByteArray
                    }
                    1 -> {
                        buffer = second as ByteArray
                        try {
                            Results.throwOnFailure(result)
                            readCount = result
                            hasReadCount = true
                        } catch (e: Throwable) {
                            failure = e
                        }
                    }
                    2 -> {
                        buffer = second as ByteArray
                        try {
                            Results.throwOnFailure(result)
                        } catch (e: Throwable) {
                            failure = e
                        }
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                if (failure == null) {
                    // Copy each chunk read from the source to both targets in parallel.
                    while (true) {
                        try {
                            if (hasReadCount) {
                                hasReadCount = false
                                // Example: a read of 512 bytes starts two async writes, each given
                                // the buffer and the count 512, and waits for both. A count of 0
                                // or less skips writing and goes back to reading.
                                val count = (readCount as Number).toInt()
                                if (count > 0) {
                                    val firstWrite = CoroutineBuilders.async(
                                        scope, null, WriteChunkLambda(firstTarget, buffer, count, null, 0), 3
                                    )
                                    val secondWrite = CoroutineBuilders.async(
                                        scope, null, WriteChunkLambda(secondTarget, buffer, count, null, 1), 3
                                    )
                                    val writes = CommonHelpers.listOf(arrayOf<Deferred?>(firstWrite, secondWrite))
                                    first = scope
                                    second = buffer
                                    label = 2
                                    // awaitAll must finish before the next read, because both
                                    // writes and the next readAvailable use the same buffer.
                                    if (Awaits.awaitAll(writes, this) === suspended) {
                                        return suspended
                                    }
                                }
                                continue
                            }
                            if (!source.isClosedForRead()) {
                                first = scope
                                second = buffer
                                label = 1
                                readCount = ChannelReads.readAvailable(source, buffer, buffer.size, this)
                                if (readCount === suspended) {
                                    return suspended
                                }
                                hasReadCount = true
                                continue
                            }
                            // When the source is closed, a recorded close cause is thrown into the
                            // failure path. Without a cause the copy ends normally and the buffer
                            // goes back to the pool.
                            val cause = source.closedCause()
                            if (cause != null) {
                                throw cause
                            }
                        } catch (e: Throwable) {
                            failure = e
                            break
                        }
                        BufferPools.DEFAULT.recycle(buffer)
                        break
                    }
                }
                // On failure the source is cancelled and both targets are closed with the same
                // cause. The buffer is recycled once on each path: here, in the catch just above,
                // or at the normal end of the loop.
                if (failure != null) {
                    try {
                        source.cancel(failure)
                        firstTarget.closeWithCause(failure)
                        secondTarget.closeWithCause(failure)
                    } catch (e: Throwable) {
                        BufferPools.DEFAULT.recycle(buffer)
                        firstTarget.close()
                        secondTarget.close()
                        throw e
                    }
                    BufferPools.DEFAULT.recycle(buffer)
                }
                // Both targets are closed at the end, whether the copy succeeded or failed.
                firstTarget.close()
                secondTarget.close()
                return unitResult
            }
            // Variant 2: runs the writer block from fourth in a WriterScope whose context includes
            // a new ChildJob, then completes and joins that job and flushes and closes the
            // channel. A failure of the block cancels the job and closes the channel with that
            // failure, and it is not rethrown. An exception thrown by that cancel or close is
            // rethrown only after the join and the flush.
            2 -> {
                val channel = fifth as ByteChannel
                val scope = first as CoroutineScope?
                var job: ChildJob? = null
                var blockFailure: Throwable? = null
                var closeFailure: Throwable? = null
                // 0: block done, 1: block failed, 2: joined, 3: joined after failure,
                // 4: joined after a failed close, 5: rethrow the close failure
                var step: Int
                // Each label names the pending call: 1 is the block, 2 the join after success, 3
                // the final flushAndClose, 4 the join after a block failure, 5 the flushAndClose
                // after that, 6 the join after a failed cancel or close, and 7 the flushAndClose
                // before that failure is rethrown.
                when (label) {
                    0 -> {
                        Results.throwOnFailure(result)
                        // The writer job is built from the job of the caller's scope, and the
                        // block runs with the writer job added to the caller's context.
                        val writerJob = ChildJob(JobHelpers.jobOf(scope!!.coroutineContext()))
                        job = writerJob
                        step = 0
                        try {
                            val block = fourth as Lambda2
                            val context = scope.coroutineContext().plus(writerJob)
                            val writerScope = WriterScope(channel, context)
                            first = scope
                            second = writerJob
                            label = 1
                            if (block.invoke(writerScope, this) === suspended) {
                                return suspended
                            }
                        } catch (e: Throwable) {
                            blockFailure = e
                            step = 1
                        }
                    }
                    1 -> {
                        job = second as ChildJob
                        step = 0
                        try {
                            Results.throwOnFailure(result)
                        } catch (e: Throwable) {
                            blockFailure = e
                            step = 1
                        }
                    }
                    2 -> {
                        Results.throwOnFailure(result)
                        step = 2
                    }
                    // Labels 3 and 5 mean the last flushAndClose has returned; its failure is
                    // ignored, and the body ends with Unit.
                    3, 5 -> {
                        try {
                            Results.throwOnFailure(result)
                        } catch (ignored: Throwable) {
                        }
                        return unitResult
                    }
                    4 -> {
                        Results.throwOnFailure(result)
                        step = 3
                    }
                    6 -> {
                        // Labels 6 and 7 restore the close failure saved in third, since only the
                        // slots survive the join and the flush.
                        closeFailure = third as Throwable?
                        Results.throwOnFailure(result)
                        step = 4
                    }
                    7 -> {
                        closeFailure = third as Throwable?
                        try {
                            Results.throwOnFailure(result)
                        } catch (ignored: Throwable) {
                        }
                        step = 5
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                if (step == 0) {
                    val writerJob = job!!
                    try {
                        writerJob.complete()
                        // If the caller's job has been cancelled meanwhile, the channel is closed
                        // with that job's cancellation exception before the join, so the channel
                        // carries the cancellation cause.
                        if (JobHelpers.jobOf(scope!!.coroutineContext()).isCancelled()) {
                            channel.closeWithCause(JobHelpers.jobOf(scope.coroutineContext()).cancellationException())
                        }
                    } catch (e: Throwable) {
                        blockFailure = e
                        step = 1
                    }
                    if (step == 0) {
                        first = scope
                        second = null
                        label = 2
                        if (writerJob.join(this) === suspended) {
                            return suspended
                        }
                        step = 2
                    }
                }
                if (step == 1) {
                    val writerJob = job!!
                    var closed = true
                    try {
                        // The writer job is cancelled with a cancellation that has blockFailure as
                        // its cause, and the channel is closed with blockFailure itself.
                        writerJob.cancel(Cancellations.create("Exception thrown while writing to channel", blockFailure))
                        channel.closeWithCause(blockFailure)
                    } catch (e: Throwable) {
                        // If cancelling or closing throws, the join still runs under label 6, and
                        // the new exception is rethrown at step 5 after flushAndClose.
                        closed = false
                        closeFailure = e
                        first = scope
                        second = null
                        third = e
                        label = 6
                        if (writerJob.join(this) === suspended) {
                            return suspended
                        }
                        step = 4
                    }
                    if (closed) {
                        first = scope
                        second = null
                        label = 4
                        if (writerJob.join(this) === suspended) {
                            return suspended
                        }
                        step = 3
                    }
                }
                // A failure of flushAndClose is swallowed here, so closeFailure is what the caller
                // receives rather than a flush error.
                if (step == 4) {
                    try {
                        first = null
                        second = null
                        third = closeFailure
                        label = 7
                        if (channel.flushAndClose(this) === suspended) {
                            return suspended
                        }
                    } catch (ignored: Throwable) {
                    }
                    step = 5
                }
                if (step == 5) {
                    throw closeFailure!!
                }
                if (step == 3) {
                    try {
                        first = null
                        second = null
                        third = null
                        label = 5
                        if (channel.flushAndClose(this) === suspended) {
                            return suspended
                        }
                        return unitResult
                    } catch (ignored: Throwable) {
                        return unitResult
                    }
                }
                // Success path (step 2): the channel is flushed and closed, and any error while
                // doing so is ignored.
                try {
                    first = null
                    second = null
                    third = null
                    label = 3
                    if (channel.flushAndClose(this) === suspended) {
                        return suspended
                    }
                } catch (ignored: Throwable) {
                }
                return unitResult
            }
            // Variant 3: collects a snapshotFlow built from the source in second and passes each
            // value to a collector built from the field state, text state, config and handler
            // slots. CommonHelpers.release(fieldState) runs on normal completion and before
            // rethrowing any failure at either label.
            3 -> {
                val fieldState = first as TextFieldState?
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        Results.throwOnFailure(result)
                    } catch (e: Throwable) {
                        CommonHelpers.release(fieldState)
                        throw e
                    }
                } else {
                    Results.throwOnFailure(result)
                    try {
                        val source = second as StateSource?
                        val flow = SnapshotFlows.snapshotFlow(ProducerLambda(source, 3))
                        val textState = third as TextState?
                        val config = fourth as TextConfig?
                        val handler = fifth as TextHandler?
                        val collector = CollectorLambda(fieldState, textState, config, handler, 2)
                        label = 1
                        if (flow.collect(collector, this) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        CommonHelpers.release(fieldState)
                        throw e
                    }
                }
                CommonHelpers.release(fieldState)
                return unitResult
            }
            // Variant 4: brings the cursor at the larger end of the selection into view through
            // the requester. The offset is mapped into transformed text and then clamped. For
            // example, with text length 5 and offset 5, the rect of offset 4 is used, while offset
            // 0 in empty text uses a synthetic rect.
            4 -> {
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Results.throwOnFailure(result)
                } else {
                    Results.throwOnFailure(result)
                    val requester = first as BringIntoViewRequester
                    val value = second as TextFieldValue
                    val delegate = (third as TextFieldState).textDelegate
                    val layout = (fourth as LayoutResultHolder).value
                    val mapping = fifth as OffsetMapping
                    // label is set before the cursor rect is computed. The only suspending call is
                    // bringIntoView, and resuming after it just returns Unit.
                    label = 1
                    var offset = mapping.originalToTransformed(TextRanges.max(value.selection))
                    val cursor: Rect
                    if (offset < layout.layoutInput.annotatedText.text.length) {
                        cursor = layout.getCursorRect(offset)
                    } else if (offset != 0) {
                        offset--
                        cursor = layout.getCursorRect(offset)
                    } else {
                        // Empty text: use a one-pixel-wide rect with the default line height.
                        val height = (TextDefaults.defaultSize(delegate.style, delegate.density, delegate.fontFamilyResolver)
                            and 0xffffffffL).toInt().toFloat()
                        // The height is the low 32 bits of the packed long from defaultSize, taken
                        // as an integer and converted to float rather than reinterpreted as float
                        // bits.
                        cursor = Rect(0.0f, 0.0f, 1.0f, height)
                    }
                    if (requester.bringIntoView(cursor, this) === suspended) {
                        return suspended
                    }
                }
                return unitResult
            }
            5 -> {
                val list: MutableList<Any?>
                val iterator: Iterator<*>
                val outcome: Any?
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        val savedIterator = second as Iterator<*>
                        val savedList = third as MutableList<Any?>
                        Results.throwOnFailure(result)
                        list = savedList
                        iterator = savedIterator
                        outcome = result
                    } else {
                        outcome = first
                        iterator = second as Iterator<*>
                        list = third as MutableList<Any?>
                        Results.throwOnFailure(result)
                        if (result as Boolean) {
                            list.add(PendingEntry(1, null))
                            third = list
                            second = iterator
                            first = null
                            label = 2
                            throw NullPointerException()
                        }
                    }
                } else {
                    Results.throwOnFailure(result)
                    outcome = third
                    val source = fourth as List<*>
                    list = fifth as ArrayList<Any?>
                    iterator = source.iterator()
                }
                // With an empty list in fourth, the body returns the value that create stored in
                // third, unchanged.
                if (!iterator.hasNext()) {
                    return outcome
                }
                if (iterator.next() == null) {
                    third = list
                    second = iterator
                    first = outcome
                    label = 1
                    throw NullPointerException()
                }
                Failures.fail()
                return null
            }
            // Variant 6: builds a block from the captured context, flow and producer, and passes
            // it with the lifecycle and minState to LifecycleSuspendLambda, which runs inside
            // coroutineScope.
            6 -> {
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Results.throwOnFailure(result)
                } else {
                    Results.throwOnFailure(result)
                    val producer = first as ProducerScope?
                    val lifecycle = second as LifecycleRegistry
                    val minState = third as LifecycleState?
                    val context = fourth as CoroutineContext?
                    val upstream = fifth as Flow?
                    val block = RepeatSuspendLambda(context, upstream, producer, null, 22)
                    label = 1
                    // INITIALIZED as minState is rejected through Errors.illegalArgument before
                    // any work starts.
                    if (minState == LifecycleState.INITIALIZED) {
                        Errors.illegalArgument("repeatOnLifecycle cannot start work with the INITIALIZED lifecycle state.")
                        return null
                    }
                    // A lifecycle that is already DESTROYED skips the block entirely, and the body
                    // returns Unit without suspending.
                    if (lifecycle.currentState != LifecycleState.DESTROYED &&
                        CoroutineHelpers.coroutineScope(LifecycleSuspendLambda(lifecycle, minState, block, null, 18), this) === suspended
                    ) {
                        return suspended
                    }
                }
                return unitResult
            }
            // Variant 7: serializes the flow in third into the output channel, using the
            // converter, type info and charset, and suspends at most once.
            7 -> {
                val output = first as OutputChannel?
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Results.throwOnFailure(result)
                } else {
                    Results.throwOnFailure(result)
                    val converter = second as SerializationConverter?
                    val value = third as Flow
                    val typeInfo = fourth as TypeInfo
                    val charset = fifth as Charset?
                    first = null
                    label = 1
                    if (SerializationConverter.serializeTo(converter, value, typeInfo, charset, output, this) === suspended) {
                        return suspended
                    }
                }
                return unitResult
            }
            // Variant 8: animates the Animatable to 1. Only if that run finishes normally does the
            // body move the index to the next list item, snap back to 0 and turn the rotation by
            // 90 degrees. Label 1 resumes after the animation, and label 2 resumes after snapTo,
            // where only the rotation is left to update.
            8 -> {
                if (label != 2) {
                    val animationResult: Any?
                    if (label != 0) {
                        if (label != 1) {
                            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        Results.throwOnFailure(result)
                        animationResult = result
                    } else {
                        Results.throwOnFailure(result)
                        val animatable = first as Animatable?
                        val spec = second as AnimationSpec?
                        label = 1
                        animationResult = Animatable.animateToDefault(animatable, 1.0f, spec, null, null, this, 12)
                        if (animationResult === suspended) {
                            return suspended
                        }
                    }
                    // An animation that ended any other way leaves the index, the animatable and
                    // the rotation untouched.
                    if ((animationResult as AnimationResult).endReason != AnimationEndReason.Finished) {
                        return unitResult
                    }
                    val index = fourth as MutableIntState
                    // Wraps around the list: with 3 items, index 2 becomes 0.
                    index.setIntValue((index.getIntValue() + 1) % (third as List<*>).size)
                    val animatable = first as Animatable
                    label = 2
                    if (animatable.snapTo(this, 0.0f) === suspended) {
                        return suspended
                    }
                } else {
                    Results.throwOnFailure(result)
                }
                val rotation = fifth as MutableFloatState
                // Keeps the angle in the range 0 to 360: 270 becomes 0 and 90 becomes 180.
                rotation.setFloatValue((rotation.getFloatValue() + 90.0f) % 360.0f)
                return unitResult
            }
            // Variant 9: reads the whole request body from the channel in second, decodes it with
            // the charset in third, and appends it between BODY START and BODY END to the builder.
            // It then logs the builder and closes the request log. The charset is saved in first
            // across the read, and log and closeRequestLog are called both on the normal path and
            // before rethrowing.
            9 -> {
                val logger = fifth as HttpLogger
                val builder = fourth as StringBuilder
                lateinit var charset: Charset
                var packet: Any? = null
                var readFailed = false
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    val savedCharset = first as Charset
                    try {
                        Results.throwOnFailure(result)
                        charset = savedCharset
                        packet = result
                    } catch (e: Throwable) {
                        // A failed read is not rethrown; it only marks the body as unreadable.
                        readFailed = true
                    }
                } else {
                    Results.throwOnFailure(result)
                    val channel = try {
                        val source = second as ByteChannel?
                        charset = third as Charset
                        source
                    } catch (e: Throwable) {
                        logger.log(builder.toString())
                        logger.closeRequestLog()
                        throw e
                    }
                    try {
                        first = charset
                        label = 1
                        packet = ChannelReads.readRemaining(channel, this)
                        if (packet === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        readFailed = true
                    }
                }
                // A body that cannot be read is logged as omitted.
                var bodyText: String? = null
                if (!readFailed) {
                    bodyText = try {
                        // Reached only after a successful read, when packet holds the
                        // readRemaining result; a decoding error also leaves bodyText null.
                        PacketReads.readText(packet as ByteReadPacket?, charset, 2)
                    } catch (e: Throwable) {
                        null
                    }
                }
                try {
                    val shown = bodyText ?: "[request body omitted]"
                    builder.append("BODY START")
                    builder.append('\n')
                    builder.append(shown)
                    builder.append('\n')
                    builder.append("BODY END")
                } catch (e: Throwable) {
                    logger.log(builder.toString())
                    logger.closeRequestLog()
                    throw e
                }
                logger.log(builder.toString())
                logger.closeRequestLog()
                return unitResult
            }
            // Variant 10: runs a ScopedSuspendLambda built from the entry type and id on the
            // holder's dispatcher through withContext, then emits the result to the collector
            // received as the invoke argument. Before the first suspension the collector moves
            // from first to second, and first is cleared. Label 2 means the emit has returned, and
            // the body finishes.
            10 -> {
                var collector = first as FlowCollector?
                val value: Any?
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            Results.throwOnFailure(result)
                            return unitResult
                        }
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    collector = second as FlowCollector?
                    Results.throwOnFailure(result)
                    value = result
                } else {
                    Results.throwOnFailure(result)
                    val holder = (third as SharedHolder).inner as SharedHolder
                    val type = fourth as EntryType?
                    val id = fifth as String?
                    first = null
                    second = collector
                    label = 1
                    value = CoroutineBuilders.withContext(
                        holder.context as CoroutineDispatcher?,
                        ScopedSuspendLambda(type, holder, id, null, 6),
                        this
                    )
                    if (value === suspended) {
                        return suspended
                    }
                }
                first = null
                second = null
                label = 2
                if (collector!!.emit(value, this) !== suspended) {
                    return unitResult
                }
                return suspended
            }
            // Variant 11 has the same two-step shape as variant 10; the query and options from
            // fourth and fifth feed the lambda run on the holder's dispatcher.
            11 -> {
                var collector = first as FlowCollector?
                val value: Any?
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            Results.throwOnFailure(result)
                            return unitResult
                        }
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    collector = second as FlowCollector?
                    Results.throwOnFailure(result)
                    value = result
                } else {
                    Results.throwOnFailure(result)
                    val holder = (third as SharedHolder).inner as SharedHolder
                    val query = fourth as String?
                    val options = fifth as RequestOptions?
                    first = null
                    second = collector
                    label = 1
                    value = CoroutineBuilders.withContext(
                        holder.context as CoroutineDispatcher?,
                        ScopedSuspendLambda(holder, query, options, null, 7),
                        this
                    )
                    if (value === suspended) {
                        return suspended
                    }
                }
                first = null
                second = null
                label = 2
                if (collector!!.emit(value, this) !== suspended) {
                    return unitResult
                }
                return suspended
            }
            // Variant 12: marks the UI state as loading and registers a client for the address
            // stored in the repository's preferences. On success it exchanges the pending code
            // from fifth for a token, using the returned client id and secret. A FailureResult
            // from registration ends the body with Unit, and no exchange takes place.
            12 -> {
                val repository: AuthRepository
                val pendingCode: String?
                val response: Any?
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            Results.throwOnFailure(result)
                            return unitResult
                        }
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    repository = third as AuthRepository
                    pendingCode = second as String?
                    Results.throwOnFailure(result)
                    response = (result as ResultHolder).value
                } else {
                    Results.throwOnFailure(result)
                    val viewModel = fourth as AuthViewModel
                    val repo = viewModel.repository
                    val code = fifth as String?
                    val address = repo.preferences.state.getValue().address
                    val uiState = viewModel.uiState
                    // Lock-free update: reads the current state, builds a copy through
                    // copyWithDefaults, and retries if another writer changed uiState between the
                    // read and compareAndSet.
                    while (true) {
                        val current = uiState.getValue()
                        val loading = AuthUiState.copyWithDefaults(
                            current, 0, false, null, false, null, null, null, 0, false, true, 511
                        )
                        if (uiState.compareAndSet(current, loading)) {
                            break
                        }
                    }
                    // The code and the repository are saved in second and third because
                    // registerClient may suspend, and the resume branch reads them back.
                    second = code
                    third = repo
                    first = null
                    label = 1
                    val registered = repo.registerClient(address, this)
                    if (registered === suspended) {
                        return suspended
                    }
                    response = (registered as ResultHolder).value
                    repository = repo
                    pendingCode = code
                }
                if (response is FailureResult) {
                    return unitResult
                }
                // A successful response is a ValuePair: its first value is used as the client id
                // and its second as the client secret.
                val credentials = response as ValuePair
                val clientId = credentials.first as String?
                val clientSecret = credentials.second as String?
                second = null
                third = null
                // The response is kept in first during exchangeToken; when that call resumes,
                // label 2 finishes with Unit.
                first = response
                label = 2
                if (repository.exchangeToken(clientId, clientSecret, pendingCode, this) !== suspended) {
                    return unitResult
                }
                return suspended
            }
            // Variant 13: starts an InterceptorChain at index 0, with the request from first as
            // both the initial and the current request, and returns whatever proceed returns,
            // which may be COROUTINE_SUSPENDED. Label 1 then returns the resumed result unchanged.
            13 -> {
                val outcome: Any?
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(result)
                        outcome = result
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    Results.throwOnFailure(result)
                    val request = first as ImageRequest?
                    val interceptors = (second as ImageLoaderImpl).components.interceptors
                    val size = third as Size?
                    val listener = fourth as EventListener?
                    val placeholderCached = fifth != null
                    // The last argument only records whether fifth is non-null; the value of fifth
                    // itself is not passed.
                    val chain = InterceptorChain(request, interceptors, 0, request, size, listener, placeholderCached)
                    label = 1
                    outcome = chain.proceed(this)
                }
                return outcome
            }
            14 -> return runRecomposition(result)
            // Variant 15: moves a seekable transition to the target in first. It resets the state
            // when the target changed, then checks the composed target under compositionMutex, and
            // waits a frame and for composition when the two differ. Next it sets up a seeking
            // animation from the current fraction and runs the animations. Finally it commits the
            // target, resets the fraction and waits for any remaining animations. Labels 1 to 5
            // resume after the lock, the frame, waitForComposition, runAnimations and
            // waitForAnimations, in that order.
            15 -> {
                val transition = fifth as Transition
                val target = first
                val state = fourth as SeekableTransitionState
                lateinit var lockedState: SeekableTransitionState
                lateinit var mutex: Mutex
                // 0: lock held, 1: wait for composition, 2: prepare animation, 3: finish
                var step: Int
                when (label) {
                    0 -> {
                        Results.throwOnFailure(result)
                        val previousTarget = state.targetStateHolder.getValue()
                        // Only a changed target restarts from fraction 0 and play time 0. The
                        // previous target becomes the current state, so the animation runs from it
                        // to the new target.
                        if (!Equality.areEqual(target, previousTarget)) {
                            SeekableTransitionState.moveAnimationToInitialState(state)
                            state.setFraction(0.0f)
                            transition.updateTarget(target)
                            transition.setPlayTimeNanos(0L)
                            state.setCurrentState(previousTarget)
                            state.targetStateHolder.setValue(target)
                        }
                        val lock = state.compositionMutex
                        // The mutex and the state are saved before lock because the lock may
                        // suspend; label 1 restores them.
                        second = lock
                        third = state
                        label = 1
                        if (lock.lock(this) === suspended) {
                            return suspended
                        }
                        mutex = lock
                        lockedState = state
                        step = 0
                    }
                    1 -> {
                        lockedState = third as SeekableTransitionState
                        mutex = second as Mutex
                        Results.throwOnFailure(result)
                        step = 0
                    }
                    2 -> {
                        Results.throwOnFailure(result)
                        step = 1
                    }
                    3 -> {
                        Results.throwOnFailure(result)
                        step = 2
                    }
                    4 -> {
                        Results.throwOnFailure(result)
                        step = 3
                    }
                    5 -> {
                        Results.throwOnFailure(result)
                        return unitResult
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                if (step == 0) {
                    // composedTargetState is read while the mutex is held, and the finally block
                    // unlocks it even when the read throws.
                    val composedTarget = try {
                        lockedState.composedTargetState
                    } finally {
                        mutex.unlock(null)
                    }
                    // If composition already reflects the target there is nothing to wait for, so
                    // the frame and composition waits are skipped.
                    if (Equality.areEqual(target, composedTarget)) {
                        step = 2
                    } else {
                        second = null
                        third = null
                        label = 2
                        // A lastFrameTimeNanos of Long.MIN_VALUE is treated as no frame seen yet.
                        // In that case the frame clock from the coroutine context is awaited with
                        // the state's frameCallback; otherwise doOneFrame advances one frame.
                        val frameResult: Any? = if (state.lastFrameTimeNanos == Long.MIN_VALUE) {
                            val callback = state.frameCallback
                            val awaited = CoroutineHelpers.frameClock(getContext()).withFrameNanos(callback, this)
                            if (awaited !== suspended) unitResult else awaited
                        } else {
                            val awaited = state.doOneFrame(this)
                            if (awaited !== suspended) unitResult else awaited
                        }
                        if (frameResult === suspended) {
                            return suspended
                        }
                        step = 1
                    }
                }
                if (step == 1) {
                    label = 3
                    if (SeekableTransitionState.waitForComposition(state, this) === suspended) {
                        return suspended
                    }
                    step = 2
                }
                if (step == 2) {
                    val currentStateHolder = state.currentStateHolder
                    val fraction = state.fractionHolder
                    // If the transition is already at the target, the body returns without
                    // committing, without calling onTransitionEnd and without waiting for
                    // animations.
                    if (Equality.areEqual(currentStateHolder.getValue(), target)) {
                        return unitResult
                    }
                    // A fraction of 1 or more needs no seeking animation and goes straight to
                    // runAnimations.
                    if (fraction.getFloatValue() < 1.0f) {
                        var animation = state.currentAnimation
                        // The seeking animation is rebuilt when there is none, or when the
                        // existing one has a non-null spec. An existing animation whose spec is
                        // already null is left as it is.
                        if (animation == null || !Equality.areEqual(null, animation.animationSpec)) {
                            val spec = animation?.animationSpec
                            var velocity = SeekableTransitionState.ZERO_VELOCITY
                            if (spec != null) {
                                val initialVelocity = animation.initialVelocity
                                // With a spec, the starting velocity is taken from that spec at
                                // the animation's progress. When no initial velocity was stored,
                                // the zero velocity is used instead.
                                velocity = spec.getVelocityFromNanos(
                                    animation.progressNanos,
                                    animation.start,
                                    SeekableTransitionState.TARGET_VECTOR,
                                    initialVelocity ?: velocity
                                )
                            } else if (animation != null && animation.progressNanos != 0L) {
                                // Without a spec but with progress made, the velocity is one full
                                // fraction per duration. For example, a duration of 500_000_000 ns
                                // is 0.5 s and gives 2.0 per second. A duration of Long.MIN_VALUE
                                // means the state's total duration is used, and a non-positive
                                // duration keeps zero velocity.
                                val durationNanos = animation.durationNanos
                                val seconds = (if (durationNanos == Long.MIN_VALUE) state.totalDurationNanos else durationNanos) / 1E9f
                                if (!(seconds <= 0.0f)) {
                                    velocity = AnimationVector1D(1.0f / seconds)
                                }
                            }
                            if (animation == null) {
                                animation = SeekingAnimationState()
                            }
                            val start = animation.start
                            animation.animationSpec = null
                            animation.isComplete = false
                            animation.value = fraction.getFloatValue()
                            start.set(fraction.getFloatValue(), 0)
                            val duration = state.totalDurationNanos
                            animation.durationNanos = duration
                            animation.progressNanos = 0L
                            animation.initialVelocity = velocity
                            // Only the remaining part of the range is timed: with fraction 0.25
                            // and a total duration of 400_000_000 ns, the spec duration is
                            // 300_000_000 ns.
                            animation.animationSpecDuration = MathHelpers.roundToLong((1.0 - fraction.getFloatValue()) * duration)
                            state.currentAnimation = animation
                        }
                    }
                    second = null
                    third = null
                    label = 4
                    if (SeekableTransitionState.runAnimations(state, this) === suspended) {
                        return suspended
                    }
                }
                // After the animations, the target becomes the current state and the fraction
                // returns to 0 before onTransitionEnd; label 5 then only waits for any remaining
                // animations.
                state.setCurrentState(target)
                state.setFraction(0.0f)
                transition.onTransitionEnd()
                label = 5
                if (SeekableTransitionState.waitForAnimations(state, this) !== suspended) {
                    return unitResult
                }
                return suspended
            }
            16 -> return collectSnapshotFlow(result)
            // Variant 17: builds a GestureLambda from the captured scope, callbacks and press
            // scope, and passes it to awaitEachGesture for the GestureScope in second. Label 1
            // returns Unit when that call resumes.
            17 -> {
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Results.throwOnFailure(result)
                } else {
                    Results.throwOnFailure(result)
                    val scope = first as CoroutineScope?
                    val input = second as GestureScope?
                    val onPress = fourth as Lambda3?
                    val onTap = third as Lambda1?
                    val pressScope = fifth as PressScope?
                    val block = GestureLambda(null, scope, onTap, onPress, pressScope)
                    label = 1
                    if (Gestures.awaitEachGesture(input, block, this) === suspended) {
                        return suspended
                    }
                }
                return unitResult
            }
            else -> {
                val scrollLogic = fourth as ScrollLogic
                val latestEvent = fifth as ObjectRef
                val handler = third as DragHandler
                var outcome: Any? = unitResult
                var scope: ScrollScope? = null
                var resumedRef: ObjectRef? = null
                var received: Any? = null
                var currentScope: ScrollScope? = null
                // Stands in for resuming in the middle of the loop: true means an event has just
                // been received and must be processed before the next stop check.
                var resuming: Boolean
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    val savedRef = second as ObjectRef
                    val savedScope = first as ScrollScope
                    Results.throwOnFailure(result)
                    scope = savedScope
                    resumedRef = savedRef
                    received = result
                    resuming = true
                } else {
                    Results.throwOnFailure(result)
                    val startScope = first as ScrollScope
                    val delta = scrollLogic.reverseIfNeeded(scrollLogic.axisValue((latestEvent.element as DragEvent).delta))
                    val logic = handler.scrollLogic
                    logic.consumeDelta(logic.axisValue(startScope.scrollBy(1, logic.reverseOffsetIfNeeded(logic.toOffset(delta)))))
                    currentScope = startScope
                    resuming = false
                }
                // Scroll by each drag event, merging any queued one, until a stop event arrives.
                while (true) {
                    if (resuming) {
                        resumedRef!!.element = received
                        val event = latestEvent.element as DragEvent
                        val tracker = handler.velocityTracker
                        val time = event.timeMillis
                        val offset = event.delta
                        // The offset packs x as float bits in the high 32 bits and y in the low 32
                        // bits, so each half is reinterpreted with Float.fromBits before it is
                        // added to its tracker.
                        tracker.xTracker.addDataPoint(Float.fromBits((offset shr 32).toInt()), time)
                        tracker.yTracker.addDataPoint(Float.fromBits((offset and 0xffffffffL).toInt()), time)
                        // At most one queued event is polled per received event. Its point is
                        // tracked as well, and its delta is merged into the latest event with
                        // plus, so one scroll call covers both.
                        val pending = DragHandler.pollEvent(handler.dragEvents)
                        if (pending != null) {
                            val pendingTracker = handler.velocityTracker
                            val pendingTime = pending.timeMillis
                            val pendingOffset = pending.delta
                            pendingTracker.xTracker.addDataPoint(
                                Float.fromBits((pendingOffset shr 32).toInt()), pendingTime
                            )
                            pendingTracker.yTracker.addDataPoint(
                                Float.fromBits((pendingOffset and 0xffffffffL).toInt()), pendingTime
                            )
                            latestEvent.element = (latestEvent.element as DragEvent).plus(pending)
                        }
                        val delta = scrollLogic.reverseIfNeeded(scrollLogic.axisValue((latestEvent.element as DragEvent).delta))
                        val logic = handler.scrollLogic
                        logic.consumeDelta(logic.axisValue(scope!!.scrollBy(1, logic.reverseOffsetIfNeeded(logic.toOffset(delta)))))
                        currentScope = scope
                        resuming = false
                        continue
                    }
                    // Stop is checked only on the latest event, after any merge, and ends the loop
                    // with Unit.
                    if ((latestEvent.element as DragEvent).isStop) {
                        break
                    }
                    val events = handler.dragEvents
                    first = currentScope
                    second = latestEvent
                    label = 1
                    // The receive runs in its own coroutineScope. If it suspends, the body returns
                    // COROUTINE_SUSPENDED and continues at label 1 with the received event as the
                    // result.
                    received = CoroutineHelpers.coroutineScope(ReceiveLambda(events, null, 6), this)
                    if (received === suspended) {
                        outcome = suspended
                        break
                    }
                    scope = currentScope
                    resumedRef = latestEvent
                    resuming = true
                }
                return outcome
            }
        }
    }
}
