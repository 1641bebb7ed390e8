package app.xgo.captain.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Single source of truth for the app state. */
class Store(initial: State = State()) {
    private val flow = MutableStateFlow(initial)
    val state: StateFlow<State> = flow
    fun get(): State = flow.value
    /**
     * The result replaces the state; StateFlow emits nothing when it equals the current value.
     */
    fun set(f: (State) -> State) { flow.value = f(flow.value) }
}
