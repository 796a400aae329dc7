package com.dradaza.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api

private suspend fun submitLicenseKey(
    ctx: Context,
    keyText: MutableState<String>,
    busy: MutableState<Boolean>,
    statusMsg: MutableState<String>,
    onDone: () -> Unit,
) {
    // ok is the success flag; err is the failure text shown to the user.
    val result = Api.activateLicense(ctx, keyText.value, false)
    // Cleared before either outcome, so the form is usable again after a failure.
    busy.value = false
    if (result.ok) {
        onDone()
    } else {
        statusMsg.value = "Failed: ${result.err}"
    }
}
