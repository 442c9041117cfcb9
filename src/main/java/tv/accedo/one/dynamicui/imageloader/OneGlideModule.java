package tv.accedo.one.dynamicui.imageloader;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.InputStream;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import kotlin.jvm.internal.Intrinsics;

/**
 * Glide module that sets the default request options and routes image loads
 * through an OkHttp client backed by a disk cache.
 */
public final class OneGlideModule extends com.bumptech.glide.module.AppGlideModule {
	public static Cache cache;
	public static final Companion Companion = new Companion();

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(builder, "builder");
		builder.setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL));
		// Sets the log level on the builder before the superclass applies its own options.
		builder.setLogLevel(Log.ERROR);
		super.applyOptions(context, builder);
	}

	@Override
	public void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(glide, "glide");
		Intrinsics.checkNotNullParameter(registry, "registry");
		// A cache assigned to the static field takes precedence over the default one.
		Cache localCache = cache;
		if (localCache == null) {
			// 250 MB cache in the app's cache directory unless one was set
			localCache = new Cache(new File(context.getCacheDir(), "OkHttpGlide"), 250 * 1024 * 1024);
		}

		// Registered for GlideUrl to InputStream, so image fetches go through OkHttp with this
		// cache.
		registry.replace(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class,
			new OkHttpUrlLoader.Factory(new OkHttpClient.Builder().cache(localCache).build()));
	}

	public static final class Companion {
		public Companion() {

		}
	}
}
