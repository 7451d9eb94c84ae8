package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Runs the given [block] when the [Lifecycle] is at least in the [Lifecycle.State.STARTED]
 * state.
 *
 * @param block The block to run when the [Lifecycle] is at least in the
 * [started state][Lifecycle.State.STARTED]. It will be called with a [CoroutineScope].
 * @return The result of [block].
 *
 * @see Lifecycle.whenStateAtLeast
 */
suspend fun <T : Any?> Lifecycle.whenStarted(
    block: suspend CoroutineScope.() -> T
): T = whenStateAtLeast(Lifecycle.State.STARTED, block)

/**
 * Runs the given [block] when the [Lifecycle] of this owner is at least in the
 * [Lifecycle.State.STARTED] state.
 *
 * @param block The block to run when the [Lifecycle] is at least in the
 * [started state][Lifecycle.State.STARTED]. It will be called with a [CoroutineScope].
 * @return The result of [block].
 *
 * @see Lifecycle.whenStarted
 */
suspend fun <T : Any?> LifecycleOwner.whenStarted(
    block: suspend CoroutineScope.() -> T
): T = lifecycle.whenStarted(block)

/**
 * Runs the given [block] when the [Lifecycle] is at least in the [minState] state.
 *
 * The [block] runs on a [PausingDispatcher] whose queue is driven by a [LifecycleController]
 * bound to this [Lifecycle] and to the calling job. The controller is finished once the
 * [block] completes or fails.
 *
 * @param minState [Lifecycle.State] to run the given block at.
 * @param block The block to run when the [Lifecycle] is at least in the [minState] state.
 * It will be called with a [CoroutineScope].
 * @return The result of [block].
 * @throws IllegalStateException if the calling coroutine has no parent [Job].
 */
suspend fun <T : Any?> Lifecycle.whenStateAtLeast(
    minState: Lifecycle.State, block: suspend CoroutineScope.() -> T
): T = withContext(Dispatchers.Main.immediate) {
    // The controller is given this job, so a caller whose context has no Job fails here, before
    // any controller or dispatcher exists.
    val job = coroutineContext[Job] ?: throw IllegalStateException(
        "when[State] methods should have a parent job"
    )
    // A new dispatcher for each call, so its queue serves only this block and this controller.
    val dispatcher = PausingDispatcher()

    // Created on the main dispatcher before the block starts.
    val controller =
        LifecycleController(this@whenStateAtLeast, minState, dispatcher.dispatchQueue, job)
    try {
        // The block's dispatches go through the pausing dispatcher; its result is this function's
        // result.
        withContext(dispatcher, block)
    } finally {
        // Runs whether the block returns, throws or is cancelled.
        controller.finish()
    }
}
