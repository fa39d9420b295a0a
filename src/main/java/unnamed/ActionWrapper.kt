/*
 * Turns each emitted value into one of three actions, chosen by the integer type, with state read
 * as a different object for each. Type 0 unwraps store results and passes successes to a
 * downstream collector. Type 1 asks the store held in state to update whenever its current state
 * is not idle. Any other type saves the value into a reference and then ends collection by
 * throwing.
 */
package unnamed

import kotlin.jvm.internal.Ref

internal class ActionWrapper<T>(
    private val type: Int,
    private val state: Any?
) : ValueCollector<T> {

    override suspend fun emit(value: T) {
        when (type) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val downstream = state as ValueCollector<Any?>
                // A failure rethrows its own throwable, so the error ends collection rather than
                // being sent downstream.
                when (val result = value as StoreResult) {
                    is FailureResult -> {
                        throw result.throwable
                    }
                    is SuccessResult -> {
                        downstream.emit(result.value)
                    }
                    is IdleState, is PendingState -> {
                        StoreErrors.report("This is a bug in DataStore. Please file a bug at: " + "https://issuetracker.google.com/issues/new?component=" + "907884&template=1466542")
                    }
                    else -> {
                        throw UnexpectedStateException()
                    }
                }
            }
            1 -> {
                val dataStore = state as DataStoreImpl<*>
                val state = dataStore.stateHolder.currentState()
                if (state !is IdleState) {
                    dataStore.updateStore(true)
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val ref = state as Ref.ObjectRef<Any?>
                ref.element = value
                // The value is written to the reference before the throw, so it is already there
                // when the exception is caught.
                throw SuspendedAction(this)
            }
        }
    }
}
