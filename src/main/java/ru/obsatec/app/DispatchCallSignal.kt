package ru.obsatec.app

/**
 * Private extension that only forwards to handleCallSignal.
 */
private fun ObsatecController.dispatchCallSignal(signal: CallSignal) {
    handleCallSignal(signal)
}
