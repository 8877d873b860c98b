/*
 * Shows product photos in ImageViews and prepares device photos as JPEG bytes. Binding first shows
 * a placeholder. It only fetches in the background when the repository is a RemoteMallRepository
 * and the URL is not empty, using a three-thread pool. Downloads are downsampled and kept in a
 * shared LRU cache keyed by the session user and URL. The view's tag holds the key it currently
 * wants, so a late result for a rebound view is dropped on the main thread. prepareJpeg runs off
 * the main thread: it reads a content URI, bounds and samples the image, applies EXIF orientation,
 * scales it and compresses it under 2 MiB.
 */
package com.garveza.mall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductImages {
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * sizeOf counts in KiB, so the cache holds about 12 MiB of bitmaps before evicting the least
     * recently used.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(12 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount() / 1024;
                }
            };

    private ProductImages() {}

    /**
     * Only the first image's url is used. A missing array or entry binds an empty URL and leaves
     * the placeholder.
     */
    public static void bind(ImageView image, JSONObject product, MallRepository repository) {
        JSONArray images = product.optJSONArray("images");
        JSONObject first = images == null ? null : images.optJSONObject(0);
        image.setContentDescription(product.optString("name", "Product") + " photo");
        bindUrl(image, first == null ? "" : first.optString("url"), repository);
    }

    public static void bindUrl(ImageView image, String url, MallRepository repository) {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(Ui.bg(image.getContext(), 0xffeaf2fb, 16));
        image.setImageResource(R.drawable.ic_product_photo);
        // Setting the tag to null here makes any earlier load still running for this view discard
        // its result.
        if (!(repository instanceof RemoteMallRepository) || url == null || url.isEmpty()) {
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setTag(null);
            return;
        }
        RemoteMallRepository remote = (RemoteMallRepository) repository;
        JSONObject session = repository.snapshot().optJSONObject("session");
        // Prefixing the username keeps cached photos apart per session, and "public" is used when
        // no session is present.
        String key = (session == null ? "public" : session.optString("username")) + ":" + url;
        image.setTag(key);
        // A cache hit is applied at once on the calling thread, with no worker task.
        Bitmap cached = CACHE.get(key); if (cached != null) { image.setImageBitmap(cached); return; }
        WORKERS.execute(() -> {
            try {
                byte[] bytes = remote.imageBytes(url);
                // A bounds-only decode reads the header for the size without allocating pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 12_000
                        || bounds.outHeight > 12_000) throw new IllegalArgumentException();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The sample size doubles until the long edge divided by it is at most 1200. For a
                // 5000 px edge: 5000, 2500, 1250 are too big, and 625 at a sample of 8 stops the
                // loop.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1_200)
                    options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) throw new IllegalArgumentException();
                CACHE.put(key, bitmap);
                // The bitmap is applied only if the view still wants this key.
                MAIN.post(() -> { if (key.equals(image.getTag())) image.setImageBitmap(bitmap); });
            } catch (Exception ignored) {
                MAIN.post(() -> {
                    if (key.equals(image.getTag())) {
                        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        image.setContentDescription("Photo unavailable. Refresh to try again.");
                    }
                });
            }
        });
    }

    /** Bounded decode, EXIF orientation, long-edge scaling and JPEG compression at falling quality until it fits. */
    public static byte[] prepareJpeg(Context context, Uri source) throws Exception {
        // Decoding and compressing are heavy, so calls on the main thread are refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Photos must be processed in the background.");
        }
        if (source == null || !"content".equals(source.getScheme())) {
            throw new IllegalArgumentException("Select a photo from your device.");
        }
        String type = context.getContentResolver().getType(source);
        // A null MIME type is allowed through, and the later decode still rejects data that is not
        // an image.
        if (type != null && !type.startsWith("image/")) {
            throw new IllegalArgumentException("Choose an image file.");
        }
        byte[] original;
        try (InputStream inputStream = context.getContentResolver().openInputStream(source)) {
            if (inputStream == null) throw new IllegalArgumentException("This photo cannot be opened.");
            // The read is given a 20 MiB limit.
            original = RemoteMallRepository.read(inputStream, 20 * 1024 * 1024);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 12_000
                || bounds.outHeight > 12_000
                || (long) bounds.outWidth * bounds.outHeight > 50_000_000L) {
            throw new IllegalArgumentException("Choose a supported photo up to 12,000 pixels and 50 megapixels.");
        }
        BitmapFactory.Options sampled = new BitmapFactory.Options();
        sampled.inSampleSize = 1;
        // For example, 4000 by 3000 gives 4000 > 2400, then 2000 at a sample of 2, which stops the
        // loop.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampled.inSampleSize > 2_400) {
            sampled.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(original, 0, original.length, sampled);
        if (bitmap == null) throw new IllegalArgumentException("This image format is not supported on your device.");
        try {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // Orientation is read from the original bytes, since the decoded bitmap has no EXIF. A
            // read failure keeps normal orientation.
            try { orientation = new ExifInterface(new ByteArrayInputStream(original))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
            catch (Exception ignored) { }
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
                // Transpose is a 90 degree rotation followed by a horizontal mirror, and
                // transverse uses -90 instead.
                case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
                case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90); matrix.postScale(-1, 1); }
                default -> { }
            }
            if (!matrix.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may return the same instance, so the old bitmap is recycled only
                // when a new one replaced it.
                if (oriented != bitmap) { bitmap.recycle(); bitmap = oriented; }
            }
            // Continuing the 4000 by 3000 case, the 2000 by 1500 bitmap gets scale 1600 / 2000 =
            // 0.8 and becomes 1600 by 1200.
            float scale = Math.min(1f, 1_600f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                if (scaled != bitmap) { bitmap.recycle(); bitmap = scaled; }
            }
            // Qualities are tried from high to low, and the first output of at most 2 MiB wins. If
            // all three exceed it, the photo is rejected as too large.
            for (int quality : new int[]{86, 72, 58}) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                    throw new IllegalArgumentException("The photo could not be prepared.");
                }
                if (output.size() <= 2 * 1024 * 1024) return output.toByteArray();
            }
            throw new IllegalArgumentException("This photo is too large. Try a smaller image.");
        } finally {
            // The bitmap still held is recycled on every exit, after its bytes have been copied
            // into the output array.
            bitmap.recycle();
        }
    }
}
