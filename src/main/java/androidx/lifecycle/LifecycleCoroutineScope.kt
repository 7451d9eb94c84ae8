package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal abstract class LifecycleCoroutineScope : CoroutineScope {

    /**
     * The [Lifecycle] that controls this scope.
     */
    abstract val lifecycle: Lifecycle

    /**
     * Launches and runs the given block when the [Lifecycle] controlling this
     * [LifecycleCoroutineScope] is at least in [Lifecycle.State.STARTED] state.
     * @see Lifecycle.whenStarted
     *
     */
    fun launchWhenStarted(block: suspend CoroutineScope.() -> Unit): Job {
        // The job belongs to this scope, so cancelling the scope cancels it; the block's result is
        // dropped.
        return launch {
            lifecycle.whenStarted(block)
        }
    }

}
