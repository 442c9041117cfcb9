package tv.accedo.one.core.imageloader

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import images.ImageResources
import java.io.File
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.Logger
import network.await
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import theme.Theme
import tv.accedo.one.core.model.components.ImageGradient
import util.DeviceUtils
import util.ImageCallbackListener
import util.ResourceNames
import il.ContinuationWrapper
import utils.ViewUtils
import util.isDebuggable
import util.resolveColor

object ResourceLoader {

    private lateinit var application: Application

    fun init(application: Application): ResourceLoader = this.apply {
        this.application = application
    }

    /**
     * Returns the ID of the image referenced by the provided [imageName]. If no such image has been
     * found, then, if [showFallback] is true the fallback resource ID will be returned, otherwise
     * 0 will be returned.
     */
    fun getImageResourceId(imageName: String, showFallback: Boolean): Int = with(application) {
        // The normalised name is tried first and the raw name only if it fails, so a raw name that
        // collides with a normalised one loses.
        var resourceId = ViewUtils.getDrawableId(this, ResourceNames.toResourceName(imageName))
        if (resourceId == 0) {
            resourceId = ViewUtils.getDrawableId(this, imageName)
        }
        if (resourceId != 0) {
            resourceId
        } else if (showFallback) {
            ImageResources.FALLBACK
        } else {
            0
        }
    }

    val crossFadeFactory: DrawableCrossFadeFactory =
            DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()

    val transitionOptions: DrawableTransitionOptions =
            DrawableTransitionOptions.withCrossFade(crossFadeFactory)

    /**
     * The signature is part of every Glide cache key built here, so replacing it makes earlier
     * cached entries unreachable for these requests.
     */
    private var cacheSignature = ObjectKey(System.nanoTime())

    private val placeholderDrawable by lazy {
        ColorDrawable(Theme.resolveColor("theme.color.pageSecondaryBackground"))
    }

    private val okHttpClient by lazy {
        with(OkHttpClient.Builder()) {
            // The OkHttp cache sits under cacheDir, apart from the prefetch files under filesDir,
            // so clearing the app cache keeps already prefetched images.
            cache(Cache(File("${application.cacheDir}${ResourceLoader.OK_HTTP_RESOURCES_DIR_PATH}"),
                    ResourceLoader.CACHE_SIZE_IN_BYTES))
            if (application.isDebuggable()) {
                addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            }
            build()
        }
    }

    /**
     * Every image loaded using [ResourceLoader.loadImage] shares the same cache signature.
     * Therefore, when images need to be refreshed without caching, [ResourceLoader.resetCacheSignature]
     * should be called which would reset the cache signature.
     */
    fun resetCacheSignature() {
        cacheSignature = ObjectKey(System.nanoTime())
    }

    /**
     * Loads the image resource referenced in the given [image] identifier into this [ImageView] instance.
     * If the image resolved corresponds to an URL, then [gradients] will be applied to that image.
     *
     * @param drawable The optional 'placeholder' drawable.
     * @param showFallback If set and the image cannot be loaded using the URL provided, or the image
     * doesn't exist in resources, then the fallback image will be loaded.
     * @param onSuccess The callback to be called when the image loading was successful.
     * @param onFailure The callback to be called when the image loading failed.
     */
    @Suppress("ComplexMethod")
    @JvmOverloads
    fun ImageView.loadImage(
        image: String,
        gradients: List<ImageGradient> = emptyList(),
        centerCrop: Boolean = false,
        drawable: Drawable? = placeholderDrawable,
        showFallback: Boolean = true,
        onSuccess: () -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        // A destroyed Activity context would make Glide.with fail, so the load is abandoned
        // without calling either callback.
        if ((context as? Activity)?.isDestroyed == true) {
            return
        }
        if (image.isBlank()) {
            if (drawable != null) {
                setImageDrawable(drawable)
            } else {
                onFailure()
            }
            return
        }
        val prefetchFile = getPrefetchFile(image)
        val request: RequestBuilder<Drawable>
        val listener: RequestListener<Drawable>
        // A prefetched file wins over every other source, even when the image string is a URL; the
        // file name is the image string stripped of non-word characters, so only keys passed to
        // prefetchResource normally match.
        if (prefetchFile.exists()) {
            request = with(application) {
                Glide.with(this)
                        // already pre-fetched using [prefetchResource] so access the resource on disk
                        .load(prefetchFile)
            }
            listener = object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true consumes the failure, so Glide shows no error drawable and
                    // the view is hidden instead.
                    this@loadImage.visibility = View.GONE
                    onFailure()
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    this@loadImage.visibility = View.VISIBLE
                    onSuccess()
                    // Returning false lets Glide set the drawable on the view itself; this
                    // listener only restores visibility and reports success.
                    return false
                }
            }
        } else if (URLUtil.isNetworkUrl(image)) {
            // The size is read when the call is made; before layout it is 0, and then no resize
            // transform is appended.
            request = buildRequest(
                imageUrl = image, width = measuredWidth, height = measuredHeight,
                gradients = gradients, centerCrop = centerCrop,
                drawable = drawable, showFallback = showFallback
            )
            listener = ImageCallbackListener(onFailure = onFailure, onSuccess = onSuccess)
        } else {
            // Any string that is neither prefetched nor a network URL is treated as a resource
            // name; with showFallback false an unknown name yields 0, which clears the view.
            setImageResource(getImageResourceId(image, showFallback))
            return
        }
        request
                .addListener(listener)
                .into(this)
    }

    /**
     * Loads the image referenced by the given AppImage key into this view.
     *
     * @param appImage The app image to load.
     * @param showFallback Use the default image as fallback when loading failed.
     * @param onSuccess The callback to be called when the image loading was successful.
     * @param onFailure The callback to be called when the image loading failed.
     */
    @JvmOverloads
    fun ImageView.loadAppImage(
        appImage: AppImage,
        showFallback: Boolean = true,
        onSuccess: () -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        loadImage(
            image = appImage.key,
            showFallback = showFallback,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    /**
     * Builds a request for loading the image resource referenced by [imageUrl]. [gradients] will be
     * applied and the resulting [RequestBuilder] is returned.
     */
    @SuppressLint("CheckResult")
    fun buildRequest(
        imageUrl: String, width: Int, height: Int,
        gradients: List<ImageGradient>,
        centerCrop: Boolean,
        drawable: Drawable?, showFallback: Boolean
    ): RequestBuilder<Drawable> {
        val uri = Uri.parse(imageUrl)
            .buildUpon()
            .appendTransformParams(width, height, gradients)
            .build()
        return with(application) {
            Glide.with(this)
                .load(uri)
                .apply {
                    // The same shared signature is applied to every request, so
                    // resetCacheSignature invalidates all of them at once.
                    signature(cacheSignature)
                    drawable?.let { placeholder(it) }
                    // When showFallback is set, the later error call replaces this one, so ERROR
                    // is only shown without a fallback.
                    error(ImageResources.ERROR)
                    // Decode with 32-bit ARGB pixels.
                    apply(RequestOptions().format(DecodeFormat.PREFER_ARGB_8888))
                    // Cross-fade only on devices supporting textures larger than MAX_TEXTURE_SIZE
                    if (DeviceUtils.maxTextureSize() > ResourceLoader.MAX_TEXTURE_SIZE) {
                        transition(transitionOptions)
                    }
                    if (showFallback) {
                        error(ImageResources.FALLBACK)
                    }
                    if (centerCrop) {
                        centerCrop()
                    }
                }
        }
    }

    /**
     * Appends resize and gradient transform parameters to a URI builder. The resulting [Uri.Builder] is returned.
     */
    fun Uri.Builder.appendTransformParams(
        width: Int = 0, height: Int = 0,
        gradients: List<ImageGradient> = emptyList()
    ): Uri.Builder = also {
        val transformParams = mutableListOf<String>()
        // Both sides must be positive; a single zero dimension drops the resize transform
        // entirely.
        if (width > 0 && height > 0) {
            transformParams.add(ResourceLoader.appendResizeParams(width = width, height = height))
        }
        if (gradients.isNotEmpty()) {
            transformParams += gradients.map(ResourceLoader::appendGradientParams)
        }
        if (transformParams.isNotEmpty()) {
            // All transforms share one query parameter, for example width 300 and height 200 with
            // one gradient give t=resize:w300,h200|gradient:<direction>,<color>,<size>.
            appendQueryParameter(ResourceLoader.TRANSFORM_PARAM, transformParams.joinToString(ResourceLoader.MULTI_TRANSFORM_DELIMITER))
        }
    }

    /**
     * Generates resize transform params using [width] and [height].
     */
    fun appendResizeParams(
        width: Int,
        height: Int
    ): String =
        "${ResourceLoader.ResizeParam.KEY}:" +
            "${ResourceLoader.ResizeParam.WIDTH}${width}," +
            "${ResourceLoader.ResizeParam.HEIGHT}$height"

    /**
     * Generates gradient transform params using the given [gradient] object.
     */
    fun appendGradientParams(
        gradient: ImageGradient
    ): String =
        "${ResourceLoader.GradientParam.KEY}:" +
            "${gradient.direction.name.lowercase()}," +
            "${Theme.resolve(gradient.color).replace("#", "")}," +
            "${gradient.size.toInt()}"

    /**
     * Loads the image at [imageUrl], resized to [width] x [height], as a bitmap.
     *
     * @return A bitmap resource of the content located at the given URL, or null if the URL is empty
     * or the image fails to load.
     */
    suspend fun fetchBitmap(
        imageUrl: String,
        width: Int,
        height: Int
    ): Bitmap? {
        // A blank but non-empty URL is not caught here and goes through to Glide.
        if (imageUrl.isEmpty()) {
            return null
        }
        val uri = Uri.parse(imageUrl)
                .buildUpon()
                .appendTransformParams(width = width, height = height)
                .build()
        // onResourceReady resumes the continuation with the bitmap, onLoadFailed with null.
        return suspendCancellableCoroutine<Bitmap?> { continuation ->
            val safeContinuation = ContinuationWrapper(continuation)
            with(application) {
                Glide.with(this)
                        .asBitmap()
                        .load(uri)
                        .signature(cacheSignature)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onLoadCleared(placeholder: Drawable?) {}

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                safeContinuation.resume(null)
                            }

                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                safeContinuation.resume(resource)
                            }
                        })
            }
        }
    }

    /**
     * Prefetches and caches the image of every [AppImage].
     */
    suspend fun prefetchAppResources() {
        // Resources are fetched one after another; a failure in one returns null for that key and
        // does not stop the rest.
        AppImage.values().forEach {
            prefetchResource(key = it.key, expression = it.expression)
        }
    }

    enum class AppImage(val key: String, val expression: String) {
        APP_LOGO(key = "app_logo", expression = "{{ theme.logo.primary }}"),
        APP_LOGO_SECONDARY(key = "app_logo_secondary", expression = "{{ theme.logo.secondary }}")
    }

    /**
     * Caches the given and resolved [expression] using the given [key]. The file where the
     * expression content is cached is the location which is going to be searched for in order to load
     * an image in [loadImage] before anything else.
     *
     * [ResourceLoader] assumes that the content at the given URL is image data.
     */
    suspend fun prefetchResource(key: String, expression: String): File? {
        val prefetchUrl = Theme.resolve(expression)
        if (prefetchUrl.isBlank()) {
            Logger.debug("$key has no prefetch URL.")
            return null
        }
        return try {
            // The file is returned even when nothing was written, so the caller gets a path that
            // may not exist.
            getPrefetchFile(key).also { prefetchFile ->
                prefetchFile.parentFile?.mkdirs()
                withContext(Dispatchers.IO) {
                    val request = Request.Builder().url(prefetchUrl).build()
                    val response = okHttpClient.newCall(request).await()
                    // A 304 or a failed response leaves any earlier prefetched file untouched.
                    if (response.isSuccessful && response.code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                        response.body?.run {
                            // An answer served from the OkHttp cache is only written when the file
                            // is missing, which saves rewriting the same bytes; any network
                            // response always overwrites it.
                            if (response.cacheResponse == null || !prefetchFile.exists()) {
                                // Copied to a part file that then replaces the prefetch file, so a
                                // copy cut short leaves no truncated prefetch file behind.
                                val partFile = File("${prefetchFile.path}.part")
                                byteStream().use { input -> partFile.outputStream().use { output -> input.copyTo(output) } }
                                partFile.renameTo(prefetchFile)
                            }
                        }
                    }
                    response.close()
                }
            }
        } catch (ignored: Exception) {
            Logger.warn("Prefetching the following url has failed: $prefetchUrl.")
            null
        }
    }

    /**
     * Deletes the pre-fetched resource with the given [key].
     */
    suspend fun deletePrefetchedResource(key: String): Boolean = withContext(Dispatchers.IO) {
        getPrefetchFile(key).delete()
    }

    private object ResizeParam {
        const val KEY = "resize"
        const val WIDTH = "w"
        const val HEIGHT = "h"
    }

    private object GradientParam {
        const val KEY = "gradient"
    }

    /**
     * Every non-word character is removed, so keys that differ only in punctuation share one file,
     * for example "app_logo" and "app-logo!" both map to app_logo and applogo... only if they
     * reduce to the same characters.
     */
    fun getPrefetchFile(key: String): File =
        File("$RESOURCES_DIR/${key.replace("\\W+".toRegex(), "")}")

    private val RESOURCES_DIR by lazy { "${application.filesDir}/resources" }
    private const val OK_HTTP_RESOURCES_DIR_PATH = "/OkHttpResources"
    /**
     * 250 × 1024 × 1024 = 262,144,000 bytes; the L suffix makes the product a Long.
     */
    private const val CACHE_SIZE_IN_BYTES = 250 * 1024 * 1024L
    private const val MULTI_TRANSFORM_DELIMITER = "|"
    private const val TRANSFORM_PARAM = "t"
    private const val MAX_TEXTURE_SIZE = 4096
}
