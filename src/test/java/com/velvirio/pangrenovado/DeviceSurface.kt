package com.velvirio.pangrenovado

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Plays the device's part for a SurfaceView under Robolectric, whose own holder has no surface:
 * a valid surface, a canvas backed by a bitmap, and the surface callbacks with a size.
 */
class DeviceSurfaceHolder : SurfaceHolder {
    private val callbacks = mutableListOf<SurfaceHolder.Callback>()
    private val validSurface = object : Surface() {
        override fun isValid(): Boolean = bitmap != null
    }

    @Volatile
    var bitmap: Bitmap? = null
        private set

    fun attach(width: Int, height: Int) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        callbacks.toList().forEach { it.surfaceCreated(this) }
        callbacks.toList().forEach { it.surfaceChanged(this, 0, width, height) }
    }

    fun detach() {
        callbacks.toList().forEach { it.surfaceDestroyed(this) }
    }

    /** As when the screen is left: the surface is destroyed and stays invalid until attach. */
    fun release() {
        detach()
        bitmap = null
    }

    override fun addCallback(callback: SurfaceHolder.Callback) {
        callbacks += callback
    }

    override fun removeCallback(callback: SurfaceHolder.Callback) {
        callbacks -= callback
    }

    override fun isCreating(): Boolean = false

    @Deprecated("Deprecated in Android")
    override fun setType(type: Int) = Unit

    override fun setFixedSize(width: Int, height: Int) = Unit

    override fun setSizeFromLayout() = Unit

    override fun setFormat(format: Int) = Unit

    override fun setKeepScreenOn(screenOn: Boolean) = Unit

    override fun lockCanvas(): Canvas? = bitmap?.let { Canvas(it) }

    override fun lockCanvas(dirty: Rect?): Canvas? = lockCanvas()

    override fun unlockCanvasAndPost(canvas: Canvas) = Unit

    override fun getSurfaceFrame(): Rect = Rect(0, 0, bitmap?.width ?: 0, bitmap?.height ?: 0)

    override fun getSurface(): Surface = validSurface
}

@Implements(SurfaceView::class)
class ShadowDeviceSurfaceView : ShadowSurfaceView() {
    val deviceHolder = DeviceSurfaceHolder()

    @Implementation
    override fun getHolder(): SurfaceHolder = deviceHolder
}
