package com.mellarix.library

import android.view.View

/**
 * A common interface that contains an [android.view.View] as [containerView].
 */
interface LayoutContainer {
    /**
     * Nullable, so callers must handle a container with no view.
     */
    val containerView: View?
}
