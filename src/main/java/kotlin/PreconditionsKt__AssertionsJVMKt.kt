package kotlin

import kotlin.internal.InlineOnly

@InlineOnly
private inline fun assert(value: Boolean) {
    // Checks run only when _Assertions.ENABLED is set.
    if (_Assertions.ENABLED) {
        if (!value)
            throw AssertionError("Assertion failed")
    }
}

@InlineOnly
private inline fun assert(value: Boolean, lazyMessage: () -> Any) {
    if (_Assertions.ENABLED) {
        if (!value) {
            // The message is built only after a failed check.
            val message = lazyMessage()
            throw AssertionError(message)
        }
    }
}
