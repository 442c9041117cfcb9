/*
 * The first call to maxTextureSize() runs the lazy block once, even across threads; later calls
 * return the cached number. The block brings up EGL on the default display and picks an ES 2
 * config that can draw to a pbuffer. It makes a 1×1 pbuffer surface and a context current, reads
 * GL_MAX_TEXTURE_SIZE, then tears all of it down.
 */
package util

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20

/** Facts about the device's hardware. */
object DeviceUtils {

    /** Read once, from a throwaway OpenGL ES 2 context; 0 when EGL cannot be set up. */
    private val maxTextureSize: Int by lazy {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // eglInitialize writes the major and minor EGL version into the two slots of version.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return@lazy 0
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val attributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        )
        // A count of 0 means no config matched; the display is still terminated before giving up.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            EGL14.eglTerminate(display)
            return@lazy 0
        }
        val context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        val surface = EGL14.eglCreatePbufferSurface(
            display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0
        )
        EGL14.eglMakeCurrent(display, surface, surface, context)
        val size = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0)
        // Unbinding the context from this thread comes before destroying it and the surface.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglTerminate(display)
        size[0]
    }

    /** The largest texture side, in pixels, that the GPU takes. */
    @JvmStatic
    fun maxTextureSize(): Int = maxTextureSize
}
