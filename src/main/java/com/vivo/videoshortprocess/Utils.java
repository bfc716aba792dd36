/*
 * Static helpers for the image and video pipeline. They upload a Bitmap into a new OpenGL ES
 * texture, decode an image file with a power-of-two sample size chosen from a pixel budget, and
 * scale bitmaps. Others measure text, load and save bitmap files, combine an RGB int with an alpha
 * into a color, and read video metadata into a VideoInfo. The methods share no state and can be
 * called in any order; only createTextureByBitmap needs a current GL context on the calling
 * thread.
 */
package com.vivo.videoshortprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.EngineLog;

public class Utils {
    private static final String TAG = "Utils";
    public static int createTextureByBitmap(Bitmap bmp) {
        // ////////////////生成纹理//////////////////////////////

        int[] texture = new int[1];
        // Requires a current EGL context on this thread; the new texture is left bound to
        // GL_TEXTURE_2D on return, so later texture calls on this unit affect it.
        GLES20.glGenTextures(1, texture,0);
        // 使用这个纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

        //设置默认的缩小算法
        //GL_TEXTURE_MIN_FILTER,当一个纹理被使用到一个比它的真实大小更小的多边形上面的时候发生；也就是说，这个纹素比附着到多边形上面的像素还大。
        //GL_TEXTURE_MAG_FILTER:当生成一个比原始纹理更大的纹理的时候发生；在纹理块的边界之间的像素平均值将被使用。
        //GL_TEXTURE_WRAP_S:贴图在处理超出范围的坐标的S轴变换时确定其行为
        //GL_TEXTURE_WRAP_T:贴图在处理超出范围的坐标的T轴变换时确定其行为
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        // 设置默认的放大算法
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // 设置X轴拉伸方式为截取
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        // 设置Y轴拉伸方式为截取
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Uploads level 0 only, with no mipmaps; the linear minification filter set above keeps
        // the texture complete without them, and clamp-to-edge wrapping lets non-power-of-two
        // bitmaps sample in OpenGL ES 2.0.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);

        return texture[0];
    }
    public static Bitmap decodeWithMax(String uri,int max) {
        long start = System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills only outWidth/outHeight without allocating pixels; the same Options
        // object is then reused for the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);
        int w ;
        int h ;
        int scale = 1;
        int current = 0;
        /* 计算inSampleSize的大小 */
        int pixels = options.outHeight * options.outWidth;
        w = options.outWidth;
        h = options.outHeight;
        // Tries scale 1, 2, 4, ... and stops at the first power of two whose w*h/(scale*scale) is
        // not above max; the shift below then halves that scale. Example: 4000x3000 with max
        // 1000000 tries 1 (12000000), 2 (3000000), 4 (750000), stops at 4 and decodes with
        // inSampleSize 2. If w*h is already within max, the loop never runs and scale stays 1.
        while (pixels > max) {
            scale = 1 << current;
            pixels = w * h /(scale*scale);
            current++;
        }

        // inSampleSize每次都是自身翻倍，因此直接向右移动1位
        if(scale>=2) scale = scale >> 1;
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        Bitmap bitmap = null;
        // Null when the file cannot be decoded; the log line then prints null for the output size.
        bitmap = BitmapFactory.decodeFile(uri, options);
        long decoded = System.currentTimeMillis();
        Log.d(TAG, "decodeWithMax uri:"+uri+",maxPixs\uff1a"+max+",inSampleSize:" + scale+",src size:"+w+"x"+h+", dst size:"+(bitmap == null ? "null" : bitmap.getWidth()+"x"+bitmap.getHeight())+",time:"+(decoded - start));
        return bitmap;
    }
    // 按比例缩放图片
    public static Bitmap scaleBitmap(Bitmap bitmap, float rateX, float rateY) {
        Matrix matrix = new Matrix();
        matrix.postScale(rateX, rateY);
        // Filtering is on, so scaled pixels are smoothed; rates 0.5 and 0.5 turn a 200x100 bitmap
        // into 100x50.
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static int getTextWidth(Paint paint,String text){
        int width =0;
        if(text!=null && text.length()>0){
            int len = text.length();
            float[] widths = new float[len];
            paint.getTextWidths(text, widths);
            for(int i=0;i<len;i++)
            {
                // Each glyph width is rounded up before summing, so widths 3.2 and 4.1 give 4 + 5
                // = 9; null or empty text returns 0.
                width += Math.ceil(widths[i]);//Math.ceil()函数为向上取整
            }
        }
        return width;
    }

    /**
     * 从外部存储目录下的相对路径获取Bitmap
     */
    public static Bitmap loadBitmapFromSdcard(String path) {
        // The path is appended to the storage root as a plain string, so it must begin with a
        // separator; the method returns null when the file is absent or cannot be decoded.
        String myPath = Environment.getExternalStorageDirectory() + path;

        File file = new File(myPath);
        EngineLog.info("Utils", "Utils bitmapPath = " + myPath);
        if (file.exists()) {
            return BitmapFactory.decodeFile(myPath);
        }
        return null;
    }

    /**
     * RGB颜色转换
     */
    public static int intToColor(int c, int a) {
        // Keeps only the low 24 bits of c as red, green and blue and takes alpha from a; c =
        // 0x12345678 with a = 255 gives argb(255, 0x34, 0x56, 0x78).
        return Color.argb(a, (c & 0x00ff0000) >> 16, (c & 0x0000ff00) >> 8, c & 0x000000ff);
    }

    /**
     * 通过图片绝对路径生成转码的图片
     */
    public static void saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        File out = new File(path);
        EngineLog.info("aaa", "out " + out.getAbsolutePath());
        try {
            // A false result for an existing file is ignored, and the stream opened below
            // truncates and overwrites it; an IOException here returns without writing anything.
            out.createNewFile();
        } catch (IOException e) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Quality 100 is the highest setting for lossy formats; PNG ignores it.
        bitmap.compress(format, 100, fos);
        if (fos != null) {
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fields whose metadata key is missing stay 0; widthRotated and heightRotated hold the size
     * after applying rotation.
     */
    public static class VideoInfo {
        public int bitRate = 0;
        public int width = 0;
        public int height = 0;
        public int widthRotated = 0;
        public int heightRotated = 0;
        public int rotation = 0;
        public long duration = 0;
    }

    /**
     * Use MediaMetadataRetrieve to extract information from a path, including
     * duration, height/width, rotation and bitrate.
     *
     */
    public static VideoInfo getVideoInfo(String path) {
        VideoInfo info = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If this throws, info is still null and the method returns null.
            retriever.setDataSource(path);
            info = new VideoInfo();
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // Integer.valueOf throws NumberFormatException on a non-numeric value; the catch then
            // leaves this partly filled info to be returned.
            info.width = width == null ? 0 : Integer.valueOf(width);

            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            info.height = height == null ? 0 : Integer.valueOf(height);

            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            info.rotation = rotation == null ? 0 : Integer.valueOf(rotation);

            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            info.bitRate = bitrate == null ? 0 : Integer.valueOf(bitrate);

            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            info.duration = durationStr == null ? 0 : Long.valueOf(durationStr);

            // Rotations of 90 or 270 swap the axes, so 1920x1080 at rotation 90 gives 1080x1920; 0
            // and 180 keep them.
            info.widthRotated = info.rotation % 180 == 0 ? info.width : info.height;
            info.heightRotated = info.rotation % 180 == 0 ? info.height : info.width;
        } catch (Exception e) {
            EngineLog.error("TAG", "MediaMetadataRetriever exception " + e);
        } finally {
            try {
                // Runs on success and failure alike, so the retriever is freed on every path.
                retriever.release();
            } catch (IOException e) {
                EngineLog.error("Utils", "MediaMetadataRetriever release exception " + e);
            }
        }

        if (info != null) {
            EngineLog.debug("Utils", "width:" + info.width + ",height:" + info.height + ",rotation:" + info.rotation +
                    ",bitrate:" + info.bitRate);
        }

        return info;
    }
}
