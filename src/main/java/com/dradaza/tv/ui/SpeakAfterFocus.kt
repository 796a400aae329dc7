package com.dradaza.tv.ui

import com.dradaza.tv.data.Api
import kotlinx.coroutines.delay

// Once the card has stayed focused for 450 ms, make sure its spoken text is ready.
private suspend fun speakAfterFocus(focused: Boolean, title: Api.Title) {
    if (!focused) return
    // If the coroutine is cancelled during this wait, ensureSpoken never runs.
    delay(450)
    Api.ensureSpoken(title.id, title.type)
}
