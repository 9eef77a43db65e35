package common

import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * A request for a surface of [resolution]; the camera side hands it in. The listener given with
 * the surface is run on the executor once the surface is no longer used.
 */
interface SurfaceRequestHolder {
    val resolution: Size

    fun provideSurface(surface: Surface, executor: Executor, listener: Consumer<Any?>)
}
