package com.valdavex.sales

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Compose's test rule resumes effects unconfined, so after withContext(Dispatchers.IO) the app's
 * pages would write their state from a worker thread while the main thread composes, and a
 * recomposition can be missed. Work meant for IO runs in place instead, so every state write
 * stays on the main thread, as on a device.
 */
@Implements(Dispatchers::class)
class ShadowDispatchers {
    companion object {
        @JvmStatic
        @Implementation
        fun getIO(): CoroutineDispatcher = Dispatchers.Unconfined
    }
}
