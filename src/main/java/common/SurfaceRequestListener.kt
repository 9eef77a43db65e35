package common

/**
 * Called when the camera side asks for a surface to draw into.
 */
interface SurfaceRequestListener {
    fun onSurfaceRequested(request: SurfaceRequestHolder)
}
