package tv.accedo.one.core.imageloader;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.module.AppGlideModule;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import com.bumptech.glide.load.model.GlideUrl;

import java.io.File;
import java.io.InputStream;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Glide module that provides a single place where this SDK configures Glide.
 */
@GlideModule
public final class OneGlideModule extends AppGlideModule {
    /**
     * OkHttp cache used for image requests. When it is not set, a new cache is created
     * while registering the components.
     */
    public static Cache diskCache;
    public static final Companion Companion = new Companion(null);

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Every image request defaults to this disk cache strategy unless a request sets its own
        // options.
        builder.setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE));
        // Passing Log.ERROR means Glide only logs at error level, so load failures are still reported
        // without verbose output.
        builder.setLogLevel(Log.ERROR);
        super.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // A cache assigned to diskCache before Glide registers its components takes priority;
        // assigning it later has no effect on this loader.
        Cache cache = diskCache;
        if (cache == null) {
            // 1024 * 1024 * 250 = 262,144,000 bytes, kept in a folder named "OkHttpGlide" under
            // the app cache directory.
            cache = new Cache(new File(context.getCacheDir(), "OkHttpGlide"), 1024 * 1024 * 250);// 250MB
        }
        // Glide URL loads are routed through one OkHttp client, so image responses go into the
        // OkHttp cache chosen above.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(new OkHttpClient.Builder().cache(cache).build()));
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
