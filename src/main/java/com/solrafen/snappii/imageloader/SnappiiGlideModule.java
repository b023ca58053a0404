package com.solrafen.snappii.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/**
 * The app's Glide module, from which Glide's annotation processor makes GlideApp. It teaches Glide
 * to load a {@link Photo} and strings of the form "drawable://&lt;resId&gt;".
 */
@GlideModule
public class SnappiiGlideModule extends AppGlideModule {

    /**
     * handles() matches on this prefix and buildLoadData cuts it off by its length, so the two
     * must stay in step.
     */
    static final String DRAWABLE_SCHEME = "drawable://";

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // prepend puts these loaders ahead of the ones Glide registers for the same model and data
        // types, so they are tried first.
        registry.prepend(Photo.class, InputStream.class, new PhotoLoader.Factory());
        // The package name is read once here and kept in the factory, so every drawable Uri names
        // this app as its authority.
        registry.prepend(String.class, Uri.class, new DrawableStringLoader.Factory(context.getPackageName()));
    }

    /**
     * Loads a Photo's thumbnail, or its original when it has none, through the loaders Glide has
     * for strings (local paths, file:// URIs and URLs).
     */
    static class PhotoLoader implements ModelLoader<Photo, InputStream> {

        private final ModelLoader<String, InputStream> stringLoader;

        PhotoLoader(ModelLoader<String, InputStream> stringLoader) {
            this.stringLoader = stringLoader;
        }

        @Override
        public LoadData<InputStream> buildLoadData(@NonNull Photo photo, int width, int height, @NonNull Options options) {
            // Glide asks for load data only from loaders whose handles() accepted the model, so
            // the source path is not null here; size and options go through unchanged.
            return stringLoader.buildLoadData(photo.getSourcePath(), width, height, options);
        }

        @Override
        public boolean handles(@NonNull Photo photo) {
            return photo.getSourcePath() != null;
        }

        static class Factory implements ModelLoaderFactory<Photo, InputStream> {
            @NonNull
            @Override
            public ModelLoader<Photo, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
                // The loader built here joins every String-to-InputStream loader registered with
                // Glide, so a path is loaded by whichever of them handles it.
                return new PhotoLoader(multiFactory.build(String.class, InputStream.class));
            }

            @Override
            public void teardown() {
            }
        }
    }

    /**
     * Turns "drawable://&lt;resId&gt;" into the app's android.resource URI, which Glide decodes to
     * a drawable or bitmap (vector drawables included).
     */
    static class DrawableStringLoader implements ModelLoader<String, Uri> {

        private final String packageName;

        DrawableStringLoader(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public LoadData<Uri> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
            Uri uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(packageName)
                    .appendPath(model.substring(DRAWABLE_SCHEME.length()))
                    .build();
            // The key is the original string, so the same drawable string maps to the same cache
            // entries.
            return new LoadData<>(new ObjectKey(model), new UriFetcher(uri));
        }

        @Override
        public boolean handles(@NonNull String model) {
            return model.startsWith(DRAWABLE_SCHEME);
        }

        static class Factory implements ModelLoaderFactory<String, Uri> {
            private final String packageName;

            Factory(String packageName) {
                this.packageName = packageName;
            }

            @NonNull
            @Override
            public ModelLoader<String, Uri> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new DrawableStringLoader(packageName);
            }

            @Override
            public void teardown() {
            }
        }
    }

    /** Hands the URI itself on as the data. */
    static class UriFetcher implements DataFetcher<Uri> {

        private final Uri uri;

        UriFetcher(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Uri> callback) {
            callback.onDataReady(uri);
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<Uri> getDataClass() {
            return Uri.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
