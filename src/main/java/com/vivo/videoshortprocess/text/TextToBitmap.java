package com.vivo.videoshortprocess.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.vivo.videoshortprocess.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.EngineLog;

public class TextToBitmap {
    private static final String TAG = "TextToBitmap";
    public String mLayerId;
    public String mInputText = null;        // 输入的文字
    public float mWidth;
    public float mHeight;
    private String mFont;                    // 字体路径
    private Typeface mTypeFace = null;
    private int mTextSize;
    private boolean isNewInput = true;
    private int mTextColor;
    private int mStrokeWidth;
    private int mStrokeColor;
    public Bitmap mBitmap = null;
    public float mScale = 1.f;
    private PointF mCenterPoint;
    private int mFontHeight = 0;
    private int mFontWidth = 0;
    private int mRealLines = 1;
    public float mFontBottom = 0;
    private int mInitWidth = 0;
    private int mInitHeight = 0;
    private int mInitLines = 1;
    private int mTextWidth = 0;
    private int mTextHeight = 0;

    /**
     * TextToBitmap constructor.
     */
    public TextToBitmap(String inId) {
        mLayerId = inId;
    }

    private Bitmap Text2Bitmap(String str) {
        Bitmap bitmap = null;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        if (mFont != null) {
            if (mTypeFace == null) {
                File workFile = new File(mFont);
                if (workFile.exists()) {
                    mTypeFace = FontCache.get(workFile.getAbsolutePath());
                }
            }

            if (mTypeFace != null) {
                textPaint.setTypeface(mTypeFace);
            }
        }
        if (mTextSize > 0) {
            textPaint.setTextSize(mTextSize);
        }
        int count = str.length();
        float[] widths = new float[count];
        //获得字符数个数数组
        textPaint.getTextWidths(str, widths);
        int widest = mFontWidth;
        for (int i = 0; i < count; i++) {
            widest = Math.max(widest, (int) widths[i]);
        }

        mFontWidth = widest;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        mFontHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
        mFontBottom = fm.descent;

        mRealLines = 1;
        for (int i = 0; i < count; i++) {
            if (str.charAt(i) == '\n') {
                mRealLines += 1;
            }
        }

        String[] lines = str.split("\n");
        int maxWidth = 1;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, Utils.getTextWidth(textPaint, line));
        }
        bitmap = Bitmap.createBitmap(maxWidth, mRealLines * mFontHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Utils.intToColor(mTextColor, 0));
        Canvas canvas = new Canvas(bitmap);
        drawH(canvas, str, textPaint, mStrokeWidth, mStrokeColor, mTextColor);
        return bitmap;
    }

    private Bitmap Text2BitmapAutoScale(String str) {
        Bitmap bitmap;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        if (mFont != null) {
            if (mTypeFace == null) {
                File workFile = new File(mFont);
                if (workFile.exists()) {
                    mTypeFace = FontCache.get(workFile.getAbsolutePath());
                }
            }

            if (mTypeFace != null) {
                textPaint.setTypeface(mTypeFace);
            }
        }

        int count = str.length();
        mRealLines = 1;
        for (int i = 0; i < count; i++) {
            if (str.charAt(i) == '\n') {
                mRealLines += 1;
            }
        }
        if (mInitWidth == 0 && mInitHeight == 0) {
            mInitLines = mRealLines;
        }
        int size = (int) ((float) mInitLines / mRealLines * mTextSize);
        if (size > 0) {
            textPaint.setTextSize(size);
        }

        float[] widths = new float[count];
        //获得字符数个数数组
        textPaint.getTextWidths(str, widths);
        int widest = mFontWidth;
        for (int i = 0; i < count; i++) {
            widest = Math.max(widest, (int) widths[i]);
        }

        mFontWidth = widest;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        mFontHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);

        if (mInitWidth == 0 && mInitHeight == 0) {
            mFontBottom = fm.descent;
        }

        String[] lines = str.split("\n");
        if (mInitWidth == 0 && mInitHeight == 0) {
            int maxWidth = 1;
            mInitWidth = mFontWidth * mRealLines;
            for (String line : lines) {
                maxWidth = Math.max(maxWidth, line.length() * mFontHeight);
            }
            mInitHeight = maxWidth;
            mTextWidth = mInitWidth;
            mInitLines = lines.length;
        } else {
            boolean needLoop;
            do {
                mTextWidth = 0;
                for (String line : lines) {
                    int textHeight = line.length() * mFontHeight;
                    if (textHeight > mInitHeight) {
                        mTextWidth += mFontWidth * Math.ceil((float) textHeight / mInitHeight);
                    } else {
                        mTextWidth += mFontWidth;
                    }
                }

                if (mTextWidth > mInitWidth) {
                    --size;
                    textPaint.setTextSize(size);
                    fm = textPaint.getFontMetrics();
                    mFontHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
                    widths = new float[count];
                    //获得字符数个数数组
                    textPaint.getTextWidths(str, widths);
                    widest = 0;
                    for (int i = 0; i < count; i++) {
                        widest = Math.max(widest, (int) widths[i]);
                    }
                    mFontWidth = widest;
                    needLoop = size > 0;
                } else {
                    needLoop = false;
                }
            } while (needLoop);
        }

        bitmap = Bitmap.createBitmap(mInitWidth, mInitHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawVAutoScale(canvas, str, textPaint, mStrokeWidth, mStrokeColor, mTextColor);
        return bitmap;
    }

    private boolean isEnglishChar(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private boolean isEnglishWord(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    private Bitmap Text2BitmapAutoScaleForWord(String str) {
        Bitmap bitmap;
        List<String> wordList = new ArrayList<>();
        List<Integer> surrogatePairPos = new ArrayList<>();
        List<Integer> chineseCharPos = new ArrayList<>();
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        if (mFont != null) {
            if (mTypeFace == null) {
                File workFile = new File(mFont);
                if (workFile.exists()) {
                    mTypeFace = FontCache.get(workFile.getAbsolutePath());
                }
            }

            if (mTypeFace != null) {
                textPaint.setTypeface(mTypeFace);
            }
        }
        int count = str.length();

        mRealLines = 1;
        for (int i = 0; i < count; i++) {
            if (str.charAt(i) == '\n') {
                mRealLines += 1;
            }
        }
        if (mInitWidth == 0 && mInitHeight == 0) {
            mInitLines = mRealLines;
        }
        int size = (int) ((float) mInitLines / mRealLines * mTextSize);
        if (size > 0) {
            textPaint.setTextSize(size);
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        mFontWidth = (int) Math.ceil(fm.bottom - fm.top);
        mFontHeight = (int) Math.ceil(fm.bottom - fm.top);
        mFontBottom = fm.descent;

        Matcher matcherChar = Pattern.compile("[^\\u0000-\\uFFFF]").matcher(str);
        while (matcherChar.find()) {
            surrogatePairPos.add(matcherChar.start());
        }
        Matcher matcherChars = Pattern.compile("[\u4e00-\u9fa5]").matcher(str);
        while (matcherChars.find()) {
            chineseCharPos.add(matcherChars.start());
        }

        for (int i = 0; i < str.length(); i++) {
            if (surrogatePairPos.contains(i)) {
                wordList.add(str.substring(i, i + 2));
                i++;
            } else if (chineseCharPos.contains(i) || str.charAt(i) == '\n' || !isEnglishChar(str.charAt(i))) {
                wordList.add(String.valueOf(str.charAt(i)));
            } else {
                StringBuilder englishWord = new StringBuilder(String.valueOf(str.charAt(i)));
                while ((++i < str.length()) && isEnglishChar(str.charAt(i))) {
                    englishWord.append(str.charAt(i));
                }
                wordList.add(englishWord.toString());
                i--;
            }
        }
        String[] lines = str.split("\n");
        List<String> workList = new ArrayList<>();
        if (mInitWidth == 0 && mInitHeight == 0) {
            int maxWidth = 1;
            for (String line : lines) {
                maxWidth = Math.max(maxWidth, Utils.getTextWidth(textPaint, line));
                workList.add(line);
            }
            mInitWidth = maxWidth;
            mInitHeight = mRealLines * mFontHeight;
            mInitLines = lines.length;
            mTextHeight = mInitHeight;
        } else {
            boolean needLoop;
            do {
                mTextWidth = 0;
                mTextHeight = mFontHeight;
                StringBuilder line = new StringBuilder();
                for (String w : wordList) {
                    int wl = (int) textPaint.measureText(w);
                    if (wl > mInitWidth) {
                        mTextHeight = mInitHeight + 100;
                        break;
                    }
                    if (w.equals("\n")) {
                        mTextHeight += mFontHeight;
                        mTextWidth = 0;
                        workList.add(line.toString());
                        line.setLength(0);
                    }
                    if (mTextWidth + wl > mInitWidth) {
                        mTextHeight += mFontHeight;
                        mTextWidth = wl;
                        workList.add(line.toString());
                        line = new StringBuilder(w);
                    } else {
                        mTextWidth = mTextWidth + wl;
                        line.append(w);
                    }

                }

                if (mTextHeight > mInitHeight) {
                    workList.clear();
                    --size;
                    textPaint.setTextSize(size);
                    fm = textPaint.getFontMetrics();
                    mFontHeight = (int) Math.ceil(fm.bottom - fm.top);
                    needLoop = size > 0;
                } else {
                    workList.add(line.toString());
                    line.setLength(0);
                    needLoop = false;
                }

            } while (needLoop);
        }

        bitmap = Bitmap.createBitmap(mInitWidth, mInitHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Utils.intToColor(mTextColor, 0));
        Canvas canvas = new Canvas(bitmap);
        drawHAutoScaleForWord(canvas, workList, textPaint, mStrokeWidth, mStrokeColor, mTextColor);
        return bitmap;
    }

    private Bitmap Text2BitmapForVLog(String str) {
        Bitmap bitmap;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);

        if (mFont != null) {
            if (mTypeFace == null) {
                File workFile = new File(mFont);
                if (workFile.exists()) {
                    mTypeFace = FontCache.get(workFile.getAbsolutePath());
                }
            }

            if (mTypeFace != null) {
                textPaint.setTypeface(mTypeFace);
            }
        }
        if (mTextSize > 0) {
            textPaint.setTextSize(mTextSize);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        mFontHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
        mFontBottom = fm.descent;

        mRealLines = 1;

        bitmap = Bitmap.createBitmap(mInitWidth, mInitHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Utils.intToColor(mTextColor, 0));
        Canvas canvas = new Canvas(bitmap);
        drawHForVLog(canvas, str, textPaint, mStrokeWidth, mStrokeColor, mTextColor);
        return bitmap;
    }

    private void drawH(Canvas canvas, String str, Paint tPaint, int strokeWidth, int strokeColor, int textColor) {
        Paint.FontMetrics fontMetrics = tPaint.getFontMetrics();
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
        float yBase = mFontHeight * 0.5f + (fontTotalHeight / 2 - fontMetrics.bottom);
        float xBase = 0;

        float[] widths = new float[str.length()];
        //获得字符数个数数组
        tPaint.getTextWidths(str, widths);

        List<Integer> surrogatePairPos = new ArrayList<>();
        Matcher matcher = Pattern.compile("[^\\u0000-\\uFFFF]").matcher(str);
        while (matcher.find()) {
            surrogatePairPos.add(matcher.start());
        }

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (c == '\n') {
                xBase = 0;
                yBase = yBase + mFontHeight;
                continue;
            } else {
                if (surrogatePairPos.contains(i)) {
                    String clusterChar = str.substring(i, i + 2);
                    canvas.drawText(clusterChar, xBase, yBase, tPaint);
                    xBase = xBase + widths[i];
                    xBase = xBase + widths[++i];
                    continue;
                }
            }

            if (strokeWidth > 0) {
                tPaint.setStyle(Paint.Style.STROKE);  //设置空心
                tPaint.setStrokeWidth(strokeWidth);
                tPaint.setColor(Utils.intToColor(strokeColor, 255));
                canvas.drawText(String.valueOf(c), xBase, yBase, tPaint);
            }

            tPaint.setColor(Utils.intToColor(textColor, 255));
            tPaint.setStyle(Paint.Style.FILL);  //设置实心
            canvas.drawText(String.valueOf(c), xBase, yBase, tPaint);
            xBase += widths[i];
        }
    }

    private void drawHAutoScale(Canvas canvas, String str, Paint tPaint, int strokeWidth, int strokeColor, int textColor) {
        Paint.FontMetrics fontMetrics = tPaint.getFontMetrics();
        float startHeight = (mInitHeight - mTextHeight) / 2.0f;
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
        float yBase = startHeight + mFontHeight * 0.5f + (fontTotalHeight / 2 - fontMetrics.bottom);
        float xBase = 0;

        String[] lines = str.split("\n");
        for (int j = 0; j < lines.length; j++) {
            String line = lines[j];
            if (j != 0) {
                yBase = yBase + mFontHeight;
            }

            int lineWidth = (int) tPaint.measureText(line);
            if (lineWidth < mInitWidth) {
                xBase = (mInitWidth - lineWidth) / 2.0f;
            } else {
                xBase = 0;
            }

            float[] widths = new float[line.length()];
            //获得字符数个数数组
            tPaint.getTextWidths(line, widths);

            List<Integer> surrogatePairPos = new ArrayList<>();
            Matcher matcher = Pattern.compile("[^\\u0000-\\uFFFF]").matcher(line);
            while (matcher.find()) {
                surrogatePairPos.add(matcher.start());
            }

            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);

                if (surrogatePairPos.contains(i)) {
                    String clusterChar = line.substring(i, i + 2);
                    canvas.drawText(clusterChar, xBase, yBase, tPaint);
                    xBase = xBase + widths[i];
                    xBase = xBase + widths[++i];
                    continue;
                }

                if (strokeWidth > 0) {
                    tPaint.setStyle(Paint.Style.STROKE);  //设置空心
                    tPaint.setStrokeWidth(strokeWidth);
                    tPaint.setColor(Utils.intToColor(strokeColor, 255));
                    canvas.drawText(String.valueOf(c), xBase, yBase, tPaint);
                }

                tPaint.setColor(Utils.intToColor(textColor, 255));
                tPaint.setStyle(Paint.Style.FILL);  //设置实心
                canvas.drawText(String.valueOf(c), xBase, yBase, tPaint);
                xBase += widths[i];

                if (i + 1 < line.length()) {
                    if (mInitWidth - xBase < widths[i + 1]) {
                        yBase = yBase + mFontHeight;
                        int wordLength = (int) tPaint.measureText(line.substring(i + 1));

                        if (wordLength >= mInitWidth) {
                            xBase = 0;
                        } else {
                            xBase = (mInitWidth - wordLength) / 2.0f;
                        }
                    }
                }
            }
        }
    }

    private void drawHAutoScaleForWord(Canvas canvas, List<String> str, Paint tPaint, int strokeWidth, int strokeColor, int textColor) {
        Paint.FontMetrics fontMetrics = tPaint.getFontMetrics();
        float startHeight = (mInitHeight - mTextHeight) / 2.0f;
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
        float yBase = startHeight + mFontHeight * 0.5f + (fontTotalHeight / 2 - fontMetrics.bottom);
        float xBase = 0;
        for (String word : str) {
            if (strokeWidth > 0) {
                tPaint.setStyle(Paint.Style.STROKE);  //设置空心
                tPaint.setStrokeWidth(strokeWidth);
                tPaint.setColor(Utils.intToColor(strokeColor, 255));
                canvas.drawText(word, xBase, yBase, tPaint);
            }

            tPaint.setColor(Utils.intToColor(textColor, 255));
            tPaint.setStyle(Paint.Style.FILL);  //设置实心
            float startWidth = (mInitWidth - tPaint.measureText(word)) / 2;
            canvas.drawText(String.valueOf(word), xBase + startWidth, yBase, tPaint);
            yBase = yBase + mFontHeight;
        }
    }

    private void drawHForVLog(Canvas canvas, String str, Paint tPaint, int strokeWidth, int strokeColor, int textColor) {
        Paint.FontMetrics fontMetrics = tPaint.getFontMetrics();
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
        float yBase = mFontHeight * 0.5f + (fontTotalHeight / 2 - fontMetrics.bottom);
        float xBase = 0;

        String[] lines = str.split("\n");
        String line = lines[0];
        float[] widths = new float[line.length()];
        tPaint.getTextWidths(line, widths);

        int lineWidth = (int) tPaint.measureText(line);
        if ((mInitWidth - lineWidth) > 0) {
            xBase = (mInitWidth - lineWidth) / 2.0f;
        } else {
            xBase = 0;
        }

        List<Integer> surrogatePairPos = new ArrayList<>();
        Matcher matcher = Pattern.compile("[^\\u0000-\\uFFFF]").matcher(line);
        while (matcher.find()) {
            surrogatePairPos.add(matcher.start());
        }

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            if (c == '\n') {
                xBase = 0;
                yBase = yBase + mFontHeight;
                continue;
            } else {
                if (surrogatePairPos.contains(i)) {
                    String clusterChar = line.substring(i, i + 2);
                    canvas.drawText(clusterChar, xBase, yBase, tPaint);
                    xBase = xBase + widths[i];
                    xBase = xBase + widths[++i];
                    continue;
                }
            }

            if (strokeWidth > 0) {
                tPaint.setStyle(Paint.Style.STROKE);  //设置空心
                tPaint.setStrokeWidth(strokeWidth);
                tPaint.setColor(Utils.intToColor(strokeColor, 255));
                canvas.drawText(String.valueOf(c), xBase, yBase, tPaint);
            }

            tPaint.setColor(Utils.intToColor(textColor, 255));
            tPaint.setStyle(Paint.Style.FILL);  //设置实心
            canvas.drawText(String.valueOf(c), xBase, yBase, tPaint);
            xBase += widths[i];
        }
    }

    private void drawV(Canvas canvas, String str, Paint tPaint, int strokeWidth, int strokeColor, int textColor) {
        Paint.FontMetrics fontMetrics = tPaint.getFontMetrics();
        float xBase = mBitmap.getWidth() - mFontWidth;
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
        float yBase = 0;

        List<Integer> surrogatePairPos = new ArrayList<>();
        Matcher matcher = Pattern.compile("[^\\u0000-\\uFFFF]").matcher(str);
        while (matcher.find()) {
            surrogatePairPos.add(matcher.start());
        }

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (c == '\n') {
                xBase -= mFontWidth;
                yBase = 0;
                continue;
            }

            if (yBase == 0) {
                yBase = mFontHeight * 0.5f + (fontTotalHeight / 2 - fontMetrics.bottom);
            } else {
                yBase += mFontHeight;
            }

            if (surrogatePairPos.contains(i)) {
                String clusterChar = str.substring(i, i + 2);
                canvas.drawText(clusterChar, xBase, yBase, tPaint);
                yBase += mFontHeight;
                i++;
                continue;
            }

            if (strokeWidth > 0) {
                tPaint.setStyle(Paint.Style.STROKE);  //设置空心
                tPaint.setStrokeWidth(strokeWidth);
                tPaint.setColor(Utils.intToColor(strokeColor, 255));
                canvas.drawText(String.valueOf(c), xBase, yBase, tPaint);
            }

            tPaint.setColor(Utils.intToColor(textColor, 255));
            tPaint.setStyle(Paint.Style.FILL);  //设置实心
            float halfWidth = (mFontWidth - tPaint.measureText(String.valueOf(c))) / 2;
            canvas.drawText(String.valueOf(c), xBase + halfWidth, yBase, tPaint);
        }
    }

    private void drawVAutoScale(Canvas canvas, String str, Paint tPaint, int strokeWidth, int strokeColor, int textColor) {
        Paint.FontMetrics fontMetrics = tPaint.getFontMetrics();
        float xBase = mInitWidth - mFontWidth;
        xBase = xBase - (mInitWidth - mTextWidth) / 2.0f;
        float yBase = 0;

        List<Integer> surrogatePairPos = new ArrayList<>();
        Matcher matcher = Pattern.compile("[^\\u0000-\\uFFFF]").matcher(str);
        while (matcher.find()) {
            surrogatePairPos.add(matcher.start());
        }

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (c == '\n') {
                xBase -= mFontWidth;
                yBase = 0;
                continue;
            }

            if (yBase == 0) {
                float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
                yBase = mFontHeight * 0.5f + (fontTotalHeight / 2 - fontMetrics.bottom);
            } else {
                yBase += mFontHeight;
            }

            if (surrogatePairPos.contains(i)) {
                String clusterChar = str.substring(i, i + 2);
                canvas.drawText(clusterChar, xBase, yBase, tPaint);
                yBase += mFontHeight;
                i++;
            } else {
                if (strokeWidth > 0) {
                    tPaint.setStyle(Paint.Style.STROKE);  //设置空心
                    tPaint.setStrokeWidth(strokeWidth);
                    tPaint.setColor(Utils.intToColor(strokeColor, 255));
                    canvas.drawText(String.valueOf(c), xBase, yBase, tPaint);
                }

                tPaint.setColor(Utils.intToColor(textColor, 255));
                tPaint.setStyle(Paint.Style.FILL);  //设置实心
                float halfWidth = (mFontWidth - tPaint.measureText(String.valueOf(c))) / 2;
                canvas.drawText(String.valueOf(c), xBase + halfWidth, yBase, tPaint);

                if ((mInitHeight - yBase) < mFontHeight) {
                    xBase -= mFontWidth;
                    yBase = 0;
                }
            }
        }
    }

    private void drawVAutoScaleForWord(Canvas canvas, List<String> str, Paint tPaint, int strokeWidth, int strokeColor, int textColor) {
        Paint.FontMetrics fontMetrics = tPaint.getFontMetrics();
        float xBase = mInitWidth - mFontWidth;
        xBase = xBase - (mInitWidth - mTextWidth) / 2.0f;
        float yBase = 0;
        for (int i = 0; i < str.size(); i++) {
            String cStr = str.get(i);
            if (cStr.equals("\n")) {
                xBase -= mFontWidth;
                yBase = 0;
                continue;
            }

            if (isEnglishWord(cStr)) {
                int wordLength = (int) tPaint.measureText(cStr);
                if ((mInitHeight - yBase) < wordLength) {
                    xBase -= mFontWidth;
                    yBase = 0 + wordLength;
                } else {
                    yBase += wordLength;
                }

                canvas.save();
                canvas.rotate(90);
                if (strokeWidth > 0) {
                    tPaint.setStyle(Paint.Style.STROKE);  //设置空心
                    tPaint.setStrokeWidth(strokeWidth);
                    tPaint.setColor(Utils.intToColor(strokeColor, 255));
                    canvas.drawText(cStr, yBase - wordLength, -xBase, tPaint);
                }

                tPaint.setColor(Utils.intToColor(textColor, 255));
                tPaint.setStyle(Paint.Style.FILL);  //设置实心
                float halfWidth = -xBase - mFontHeight * 0.5f;
                float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
                canvas.drawText(cStr, yBase - wordLength, halfWidth + (fontTotalHeight / 2 - fontMetrics.bottom), tPaint);
                canvas.restore();
            } else {
                if (yBase == 0) {
                    yBase = mFontHeight * 0.5f + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom);
                } else {
                    if (mInitHeight - yBase < mFontHeight) {
                        xBase -= mFontWidth;
                        yBase = mFontHeight * 0.5f + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom);
                    } else {
                        yBase += mFontHeight;
                    }
                }
                if (strokeWidth > 0) {
                    tPaint.setStyle(Paint.Style.STROKE);  //设置空心
                    tPaint.setStrokeWidth(strokeWidth);
                    tPaint.setColor(Utils.intToColor(strokeColor, 255));
                    canvas.drawText(cStr, xBase, yBase, tPaint);
                }

                tPaint.setColor(Utils.intToColor(textColor, 255));
                tPaint.setStyle(Paint.Style.FILL);  //设置实心
                canvas.drawText(cStr, xBase, yBase, tPaint);
            }
        }
    }

    public Bitmap getBitmapFormText(String str_text, String str_font, int size, float scale, int stroke_width, int text_color, int stroke_color) {
        mFont = str_font;
        mTextSize = size;
        mScale = scale;
        mStrokeWidth = stroke_width;
        mTextColor = text_color;
        mStrokeColor = stroke_color;
        String useStr = (mInputText == null) ? str_text : mInputText;
        mInputText = useStr;
        if (isNewInput) {
            EngineLog.info(TAG, "new Input" + useStr);
            isNewInput = false;
            Bitmap drawn = mBitmap;
            if (mBitmap == null) {
                mBitmap = Text2BitmapForVLog(str_text);
                mWidth = mBitmap.getWidth() * mScale;
                mHeight = mBitmap.getHeight() * mScale;
            }
            if (drawn != null || !useStr.equals(str_text)) {
                mBitmap = Text2BitmapForVLog(useStr);
                EngineLog.info(TAG, "width = " + mBitmap.getWidth() + " height = " + mBitmap.getHeight());
            }
            return mBitmap;
        }
        return null;
    }

    public PointF getCenterPoint() {
        float centerX = mCenterPoint.x * mScale + mWidth * 0.5f;
        float centerY = (mCenterPoint.y + mFontBottom) * mScale - mHeight * 0.5f;

        return new PointF(centerX, centerY);
    }

    public void setCenterPoint(PointF center) {
        mCenterPoint = center;
    }

    public void setEditText(String str) {
        EngineLog.info(TAG, "InputText:" + str);

        if (str != null) {
            if (!str.equals(mInputText)) {
                isNewInput = true;
            }
        }

        mInputText = str;
    }

    public void setInitSize(int width, int height) {
        mInitWidth = width;
        mInitHeight = height;
    }

    public void setIsNewInput(boolean bNewInput) {
        isNewInput = bNewInput;
    }

}
