/*
 * Produces thumbnail bitmaps for video files and keeps them on disk. loadThumbnail runs in the
 * background. If the file at thumbPath exists, it decodes that file. Otherwise it grabs a video
 * frame, center-crops it to 96 by 96 through cropToSize and transformBitmap, and writes it to
 * thumbPath as a JPEG at quality 80. The result reaches the callback in onPostExecute, with
 * onError for a null bitmap; load connects this to an ImageView and a placeholder.
 */
package com.downloader;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
    public interface ThumbnailCallback {
        void onLoaded(Bitmap bitmap);
        void onError();
    }

    /**
     * Returns a bitmap of exactly width by height, or null for a null source. Bit 0x1 is always
     * added, so the letterbox branch of transformBitmap is never taken from here.
     */
    public static Bitmap cropToSize(Bitmap source, int width, int height, int options) {
        if (source == null) {
            return null;
        }

        float scale;
        if (source.getWidth() < source.getHeight()) {
            scale = (float) width / source.getWidth();
        } else {
            scale = (float) height / source.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // option bit 0x1 allows scaling up
        return transformBitmap(matrix, source, width, height, options | 1);
    }

    private static Bitmap transformBitmap(Matrix matrix, Bitmap source,
                                          int targetWidth, int targetHeight, int options) {
        // bit 0x1: allow scaling up, bit 0x2: recycle the input bitmap
        boolean scaleUp = (options & 1) != 0;
        boolean recycle = (options & ThumbnailUtils.OPTIONS_RECYCLE_INPUT) != 0;

        int deltaX = source.getWidth() - targetWidth;
        int deltaY = source.getHeight() - targetHeight;
        // Reached only without scale-up; each side keeps its original size and is centered. For a
        // 50 by 80 source into 96 by 96, src is the whole 0,0-50,80 and dst is 23,8-73,88.
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            /*
             * In this case the bitmap is smaller, at least in one dimension,
             * than the target.  Transform it by placing as much of the image
             * as possible into the target and leaving the top/bottom or
             * left/right (or both) black.
             */
            Bitmap b2 = Bitmap.createBitmap(targetWidth, targetHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b2);

            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(
                    deltaXHalf,
                    deltaYHalf,
                    deltaXHalf + Math.min(targetWidth, source.getWidth()),
                    deltaYHalf + Math.min(targetHeight, source.getHeight()));
            int dstX = (targetWidth  - src.width())  / 2;
            int dstY = (targetHeight - src.height()) / 2;
            Rect dst = new Rect(
                    dstX,
                    dstY,
                    targetWidth  - dstX,
                    targetHeight - dstY);
            c.drawBitmap(source, src, dst, null);
            if (recycle) {
                source.recycle();
            }
            c.setBitmap(null);
            return b2;
        }
        float bitmapWidthF = source.getWidth();
        float bitmapHeightF = source.getHeight();

        float bitmapAspect = bitmapWidthF / bitmapHeightF;
        float viewAspect   = (float) targetWidth / targetHeight;

        // The scale makes the tighter-fitting side match the target and leaves the other side to
        // be cropped. A 400 by 200 source into 96 by 96 is wider than the target, so scale is
        // 96/200 = 0.48, which gives 192 by 96.
        if (bitmapAspect > viewAspect) {
            float scale = targetHeight / bitmapHeightF;
            // Scales from 0.9 to 1 are skipped and the crop removes the extra. A 200 by 100 source
            // gets scale 0.96, stays 200 by 100 and is cropped from 52,2.
            if (scale < .9F || scale > 1F) {
                matrix.setScale(scale, scale);
            } else {
                matrix = null;
            }
        } else {
            float scale = targetWidth / bitmapWidthF;
            if (scale < .9F || scale > 1F) {
                matrix.setScale(scale, scale);
            } else {
                matrix = null;
            }
        }

        Bitmap b1;
        if (matrix != null) {
            // filter while scaling
            b1 = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);
        } else {
            b1 = source;
        }

        if (recycle && b1 != source) {
            source.recycle();
        }

        // The overflow is split evenly, so the crop is centered: 192 by 96 into 96 by 96 starts at
        // 48,0.
        int dx1 = Math.max(0, b1.getWidth() - targetWidth);
        int dy1 = Math.max(0, b1.getHeight() - targetHeight);

        Bitmap b2 = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2, targetWidth, targetHeight);

        // createBitmap can return b1 itself when the crop covers all of it, and b1 must then stay
        // alive. Otherwise a scaled intermediate is always recycled, and the source is recycled
        // only when the recycle bit is set.
        if (b2 != b1) {
            if (recycle || b1 != source) {
                b1.recycle();
            }
        }
        return b2;
    }



    /**
     * API 10 and later use getVideoFrame with the 96 by 96 crop, and earlier releases use
     * ThumbnailUtils. Either path may return null.
     */
    private Bitmap createVideoThumb(String filePath) throws IOException {
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            bitmap = getVideoFrame(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath , MediaStore.Video.Thumbnails.MICRO_KIND);
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap getVideoFrame(String uri, int targetType) throws IOException {
        final int MICRO_KIND_SIZE = 96;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(uri);
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            // no frame available
        } catch (RuntimeException ex) {
            // no frame available
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException ex) {
                // ignored
            }
        }
        if (bitmap == null) {
            return null;
        }
        // MINI_KIND caps the longer side at 512 and keeps the aspect ratio: 1920 by 1080 gives
        // scale 0.2667 and 512 by 288. MICRO_KIND center-crops to 96 by 96 and recycles the full
        // frame. Any other kind returns the frame unchanged.
        if (targetType == MediaStore.Video.Thumbnails.MINI_KIND) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int max = Math.max(width, height);
            if (max > 512) {
                float scale = 512f / max;
                int w = Math.round(scale * width);
                int h = Math.round(scale * height);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        } else if (targetType == MediaStore.Video.Thumbnails.MICRO_KIND) {
            bitmap = cropToSize(bitmap, MICRO_KIND_SIZE, MICRO_KIND_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    public void load(final ImageView view, String path, String thumbPath, final int placeholder) {
        loadThumbnail(path, thumbPath, new ThumbnailCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }

            @Override
            public void onError() {
                view.setImageResource(placeholder);
            }
        });
    }

    public void loadThumbnail(String path, String thumbPath, final ThumbnailCallback callback) {
        AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String[] params) {
                return decode(params);
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                deliver(result);
            }

            protected Bitmap decode(String[] files) {
                Bitmap thumb = null;
                try {
                    // files[0] is the video path and files[1] is the thumbnail path, in the order
                    // passed to executeOnExecutor.
                    if (new File(files[1]).exists()) {
                        thumb = BitmapFactory.decodeFile(files[1]);
                    } else {
                        thumb = createVideoThumb(files[0]);
                        FileOutputStream out = new FileOutputStream(files[1]);
                        try {
                            thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        } finally {
                            out.close();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a null frame reaching compress, becomes null and so
                    // leads to onError.
                    thumb = null;
                }
                return thumb;
            }

            protected void deliver(final Bitmap bitmap) {
                // A null callback is allowed, and the result is then dropped.
                if (callback != null) {
                    if (bitmap == null) {
                        callback.onError();
                    } else {
                        callback.onLoaded(bitmap);
                    }
                }
            }
        };

        // Each call runs its task on a newly created cached thread pool.
        task.executeOnExecutor(Executors.newCachedThreadPool(), path, thumbPath);
    }
}
