/*
 * Supplies a coroutine dispatcher on the main looper backed by an asynchronous Handler, whose
 * messages are not held back by synchronization barriers. handler is null when building it throws,
 * such as when reflection cannot find createAsync.
 */
package ui.choreo

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainHandlers {
    @Volatile
    private var choreographer: Choreographer? = null

    public val handler: HandlerDispatcher? = runCatching {
        createHandler(
            looper = Looper.getMainLooper(),
            async = true
        ).asCoroutineDispatcher()
    }.getOrNull()

    fun createHandler(looper :Looper, async: Boolean): Handler {
        if (async) {
            // Handler.createAsync is looked up by reflection
            val asyncHandler = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            // createAsync is static, so the receiver is null; the result is cast back to Handler.
            return asyncHandler.invoke(
                null,
                looper
            ) as Handler
        }
        return Handler(looper)
    }
}
