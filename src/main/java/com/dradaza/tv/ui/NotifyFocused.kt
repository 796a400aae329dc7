package com.dradaza.tv.ui

// Calls onFocused once the card has gained focus.
private suspend fun notifyFocused(focused: Boolean, onFocused: () -> Unit) {
    // An unfocused card leads to no call.
    if (focused) onFocused()
}
