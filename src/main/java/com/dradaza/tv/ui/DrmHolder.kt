package com.dradaza.tv.ui

import androidx.media3.exoplayer.drm.DrmSessionManager

/** Mutable holder for the current DRM session manager. */
internal class DrmHolder {
    /**
     * Null until a manager is assigned; readers must handle that case.
     */
    var manager: DrmSessionManager? = null
}
