package ui.choreo

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlers {
    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Null whenever building the handler throws, for example if the reflective lookup fails, so
     * callers must handle null.
     */
    public val handler: ChoreoHandle? = runCatching {
        ChoreoHandler(
            createHandler(
                looper = Looper.getMainLooper(),
                async = true
            )
        )
    }.getOrNull()

    fun createHandler(looper :Looper, async: Boolean): Handler {
        if (async) {
            // Handler.createAsync is looked up by reflection
            val asyncHandler = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            // The receiver is null because createAsync is static.
            return asyncHandler.invoke(
                null,
                looper
            ) as Handler
        }
        return Handler(looper)
    }
}
