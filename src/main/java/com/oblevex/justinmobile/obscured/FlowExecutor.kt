package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.obscured.BleSessionModel.Event
import com.oblevex.justinmobile.obscured.BleSessionModel.SessionState
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * A handler of the state machine, given the [FlowContext] when its state or event comes.
 */
fun interface FlowCallback<T> {
    fun onState(context: T)
}

/**
 * What a handler may do: set the session's [exception], [send] an event, or go on to the [next]
 * step of the flow.
 */
interface FlowContext {
    var exception: JustinException?

    /** Posts [event]; an event with no transition from the state it meets is ignored. */
    fun send(event: Event)

    /**
     * Posts [event], which must have a transition from the current state.
     *
     * @throws FlowRuntimeException when it has none
     */
    fun next(event: Event)
}

/**
 * Runs a session's state machine on its [BleSessionModel]. An event moves the model to the state
 * its transition leads to, then runs the event's handler and the new state's handler. Events
 * posted while a handler runs wait until it returns, so each handler runs to its end first.
 */
class FlowExecutor : FlowContext {
    private val logger = LoggerFactory.getLogger(FlowExecutor::class.java)
    private val transitions = mutableMapOf<Pair<SessionState, Event>, SessionState>()
    private val stateHandlers = mutableMapOf<SessionState, FlowCallback<FlowContext>>()
    private val eventHandlers = mutableMapOf<Event, FlowCallback<FlowContext>>()
    private val pending = ArrayDeque<Event>()
    private var running = false
    internal lateinit var model: BleSessionModel

    override var exception: JustinException?
        get() = model.exception
        set(value) {
            model.exception = value
        }

    fun onState(state: SessionState, handler: FlowCallback<FlowContext>) = apply { stateHandlers[state] = handler }

    /** The same as [onState]: a state's handler runs each time the machine enters it. */
    fun onEnter(state: SessionState, handler: FlowCallback<FlowContext>) = onState(state, handler)

    fun onEvent(event: Event, handler: FlowCallback<FlowContext>) = apply { eventHandlers[event] = handler }

    override fun send(event: Event) {
        pending.add(event)
        if (running) return
        running = true
        try {
            while (pending.isNotEmpty()) fire(pending.removeFirst())
        } finally {
            running = false
        }
    }

    override fun next(event: Event) {
        if (model.state to event !in transitions) {
            throw FlowRuntimeException("No transition on $event from ${model.state.code}")
        }
        send(event)
    }

    private fun fire(event: Event) {
        val target = transitions[model.state to event]
        if (target == null) {
            logger.debug("Ignored $event in ${model.state.code}")
            return
        }
        model.state = target
        eventHandlers[event]?.onState(this)
        stateHandlers[target]?.onState(this)
    }

    /** Adds the transitions of [node]'s tree. */
    internal fun add(node: StateFlowBuilder) {
        node.children.forEach {
            transitions[node.state!! to it.event!!] = it.state!!
            add(it)
        }
    }
}
