package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.obscured.BleSessionModel.Event
import com.oblevex.justinmobile.obscured.BleSessionModel.SessionState

/**
 * Builds a session's transitions as a tree: [from] names the first state, [on] an event and [to]
 * the state it leads to, and [transit] the transitions out of that state. [executor] hands the
 * whole tree to the machine that runs it.
 */
class StateFlowBuilder private constructor(internal val event: Event?, internal var state: SessionState?) {
    internal val children = mutableListOf<StateFlowBuilder>()

    fun to(state: SessionState) = apply { this.state = state }

    fun transit(vararg next: StateFlowBuilder) = apply { children += next }

    fun executor(executor: FlowExecutor) = executor.also { it.add(this) }

    companion object {
        fun from(state: SessionState) = StateFlowBuilder(null, state)

        fun on(event: Event) = StateFlowBuilder(event, null)
    }
}
