package surface

import android.graphics.SurfaceTexture
import android.view.Surface
import java.util.function.Consumer

/**
 * Releases a provided surface and then its texture once the camera side is done with them.
 */
class SurfaceReleaseListener(@JvmField val type: Int, private val surface: Surface,
    private val texture: SurfaceTexture) : Consumer<Any?> {

    override fun accept(result: Any?) {
        surface.release()
        texture.release()
    }
}
