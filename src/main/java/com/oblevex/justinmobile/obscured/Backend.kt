package com.oblevex.justinmobile.obscured

/**
 * The transports a digital key is offered over; [BackendStateRegistry] keeps which are running.
 */
enum class Backend {
    HCE
}
