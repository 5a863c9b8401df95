/*
 * Static bitmap helpers for decoding, scaling, fetching, converting and capturing images. File and
 * resource decoding first reads only the bounds, picks a power-of-two sample size from the width,
 * decodes at that size, then scales exactly to fit the requested box while keeping the aspect
 * ratio. Remote images and video thumbnails are fetched on an AsyncTask, but the public wrappers
 * call get(), so the caller's thread waits for the result. Failures are printed and turned into a
 * null result rather than thrown, except in getBytes.
 */
package io.tm.k.stream.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageUtil {
    /**
     * Detaches the drawable from the view before recycling its bitmap, so the view is never left
     * drawing a recycled bitmap. A drawable that is not a BitmapDrawable fails the cast.
     */
    public static void recycleImageView(ImageView iv) {
        if (iv == null) {
            return;
        }
        BitmapDrawable bd = null;
        if (iv.getDrawable() != null) {
            bd = (BitmapDrawable) iv.getDrawable();
        }
        iv.setImageDrawable(null);

        if (bd != null && bd.getBitmap() != null) {
            bd.getBitmap().recycle();
        }
    }

    public static Bitmap resizeBitmap(String imagePath) {
        return resizeBitmap(imagePath, -1, -1);
    }

    /**
     * A non-positive width or height skips all scaling and decodes at full size. Example: outWidth
     * 4000 and w 800 give ratio 5, so the sample size is 4; the decode is about 1000 wide and is
     * then scaled to the box.
     */
    public static Bitmap resizeBitmap(String imagePath, int w, int h) {
        if (w <= 0 || h <= 0) {
            return BitmapFactory.decodeFile(imagePath);
        }
        // First pass reads only the bounds to pick a sample size
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, option);
        BitmapFactory.Options sampleOption = new BitmapFactory.Options();
        sampleOption.inSampleSize = getInSampleSize((int) ((float) option.outWidth / (float) w));
        return resizeBitmap(BitmapFactory.decodeFile(imagePath, sampleOption), w, h);
    }

    public static Bitmap resizeBitmap(Resources res, int resId) {
        return resizeBitmap(res, resId, -1, -1);
    }

    /**
     * Same two-pass sampling as the file overload, but decoding a drawable resource by id.
     */
    public static Bitmap resizeBitmap(Resources res, int resId, int w, int h) {
        if (w <= 0 || h <= 0) {
            return BitmapFactory.decodeResource(res, resId);
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, option);
        BitmapFactory.Options sampleOption = new BitmapFactory.Options();
        sampleOption.inSampleSize = getInSampleSize((int) ((float) option.outWidth / (float) w));
        return resizeBitmap(BitmapFactory.decodeResource(res, resId, sampleOption), w, h);
    }

    /**
     * Fits the bitmap inside w by h while keeping its aspect ratio. For 4000x3000 into 800x800,
     * widthRatio 1.33 >= 1, so height becomes 3000*800/4000 = 600, giving 800x600. For 3000x4000,
     * the else branch makes the width 600.
     */
    private static Bitmap resizeBitmap(Bitmap orgBitmap, int w, int h) {
        if (orgBitmap == null) {
            return null;
        }

        float widthRatio = (float) orgBitmap.getWidth() / (float) orgBitmap.getHeight();
        float fixRatio = (float) w / (float) h;

        int fixedWidth = w;
        int fixedHeight = h;
        if (widthRatio >= fixRatio) {
            fixedHeight = (int) (orgBitmap.getHeight() * ((float) w / (float) orgBitmap.getWidth()));
        } else {
            fixedWidth = (int) (orgBitmap.getWidth() * ((float) h / (float) orgBitmap.getHeight()));
        }
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(orgBitmap, fixedWidth, fixedHeight, true);
        // createScaledBitmap can hand back the same instance when no change is needed. Only a
        // distinct source is recycled, so the caller never receives a recycled bitmap.
        if (resizedBitmap != orgBitmap) {
            orgBitmap.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Returns the largest power of two not above ratio, with a minimum of 1. For ratio 5, i runs
     * 1, 2, 4, 8 and 8/2 gives 4. For ratio 0 the loop never runs and max(0, 1) gives 1.
     */
    private static int getInSampleSize(int ratio) {
        int i;
        for (i = 1; i <= ratio; i *= 2) {
        }
        return Math.max(i / 2, 1);
    }

    /**
     * Runs on the calling thread. It returns null if the source can't be opened or no frame is
     * found. The retriever is released in every case.
     */
    public static Bitmap getThumbnailFromFilepath(String filePath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;

        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(filePath);
            // With no time argument, the retriever chooses the frame itself.
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Blocks until the background thumbnail load finishes. The frame is then written as a JPEG at
     * quality 100, replacing any file at filePath. The bitmap is returned even if the write
     * failed.
     */
    public static Bitmap saveThumbnailFromURL(String videoPath, String filePath) {
        Bitmap bitmap = null;
        try {
            bitmap = new ThumbnailImageLoader().execute(new String[]{videoPath}).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            File file = new File(filePath);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Blocks the caller until ThumbnailImageLoader finishes. It yields null on any failure or
     * interruption.
     */
    public static Bitmap getThumbanilFromURL(String videoPath) {
        Bitmap bitmap = null;
        try {
            bitmap = new ThumbnailImageLoader().execute(new String[]{videoPath}).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Blocks the caller until ImageDownloadTask finishes, so the network work itself runs on the
     * task's thread.
     */
    public static Bitmap getImageFromURL(String urlString) {
        Bitmap bitmap = null;
        try {
            bitmap = new ImageDownloadTask().execute(new String[]{urlString}).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Performs the network read on the calling thread. On Android's main thread the connection
     * throws, and the method then returns null.
     */
    public static Bitmap getImageFromURLNonTask(String urlString) {
        Bitmap bitmap = null;
        HttpURLConnection httpUrlConnection = null;
        try {
            httpUrlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            InputStream is = httpUrlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Encodes the bitmap losslessly as PNG; the quality value 100 has no effect on PNG.
     */
    public static byte[] getImageBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        if (stream.toByteArray() == null) {
            return null;
        }
        return stream.toByteArray();
    }

    /**
     * A null array throws on image.length, and a huge image can run out of memory. Both are
     * caught, so the caller gets null instead of a crash.
     */
    public static Bitmap getImage(byte[] image) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. The stream is left open for the
     * caller to close, and read errors propagate.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Downloads and decodes one image URL on the task's background thread. Only the first argument
     * is used.
     */
    private static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap imageBitmap = null;
            HttpURLConnection httpUrlConnection = null;
            try {
                httpUrlConnection = (HttpURLConnection) new URL(strings[0]).openConnection();
                InputStream is = httpUrlConnection.getInputStream();
                imageBitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }
            return imageBitmap;
        }

        /**
         * Adds nothing to the base behaviour; callers receive the result through get().
         */
        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Extracts a representative frame from a local or remote video path given as the first
     * argument.
     */
    private static class ThumbnailImageLoader extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... strings) {
            String key = strings[0];
            Bitmap bitmap = null;
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                HashMap<String, String> headers;
                // From Ice Cream Sandwich on, the overload that takes a header map is used, which
                // accepts network URLs. The empty map adds no headers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    headers = new HashMap<String, String>();
                    mediaMetadataRetriever.setDataSource(key, headers);
                } else {
                    mediaMetadataRetriever.setDataSource(key);
                }
                bitmap = mediaMetadataRetriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mediaMetadataRetriever != null) {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Copies the root view's drawing cache, starting below the status bar and covering the full
     * width and height/7*6. For a 1920-pixel root that is 274*6 = 1644 rows. If that region
     * exceeds the cache, createBitmap throws and null is returned.
     */
    public static Bitmap getScreenShot(Context context, View view) {
        Bitmap bitmap = null;
        try {
            View screenView = view.getRootView();
            screenView.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(screenView.getDrawingCache(), 0, getStatusBarSize(context), screenView.getWidth(),
                    (screenView.getHeight() / 7 * 6));
            screenView.setDrawingCacheEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns null when the capture fails; otherwise returns JPEG bytes at quality 80.
     */
    public static byte[] getScreenShotByteArray(Context context, View view) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap bitmap = getScreenShot(context, view);
        if (bitmap == null) {
            return null;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Looks up the platform's status bar height dimension by name. getIdentifier returns 0 when it
     * is missing, and then the size stays 0.
     */
    public static int getStatusBarSize(Context context) {
        int size = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            size = context.getResources().getDimensionPixelSize(resourceId);
        }
        return size;
    }
}
