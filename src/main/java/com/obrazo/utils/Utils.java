/*
 * Lazily created singleton holding app helpers. It converts Retrofit failures into ApiException,
 * draws arc and bar progress widgets into new ARGB bitmaps, checks connectivity, and crops a
 * bitmap to its non-zero pixels. The drawing methods scale their sizes from the requested size, or
 * from the screen width and density, and return a newly created bitmap on each call without
 * keeping any state between calls.
 */
package com.obrazo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obrazo.R;

import java.io.IOException;

import retrofit2.HttpException;
import retrofit2.Response;

public class Utils {

    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile Utils instance;
    public String iso;
    public enum ProgressType
    {
        SMALL, SMALL_LONG, MIDDLE, BIG
    }

    private Utils() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static Utils getInstance() {
        if (instance == null) {
            // The lock plus the second null check ensure only one instance is created when several
            // threads race past the first check.
            synchronized (Utils.class) {
                if (instance == null) {
                    instance = new Utils();
                }
            }
        }
        return instance;
    }

    public static ApiException throwableToException(Throwable throwable) {
        // HTTP failures take their URL from the raw request behind the response; any IOException
        // counts as a network failure and every other throwable as unexpected.
        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            String url = exception.response().raw().request().url().toString();
            return ApiException.httpError(url, exception.response());
        } else if (throwable instanceof IOException) {
            return ApiException.networkError((IOException) throwable);
        } else {
            return ApiException.unexpectedError(throwable);
        }
    }

    public Bitmap getArcProgressWidget(int size, Context context, double score, int color) {

        // Constants
        final int baseSize = 500; // The base size of the canvas the drawable was designed for
        final int baseArcStroke = 75; // The base arc stroke the drawable was designed for
        final int baseArcOffset = 7; // The base arc offset the drawable was designed for
        final int baseFontSize = 110; // The base font size the drawable was designed for
        // Every dimension is scaled from a 500-pixel design. For size 250 the factor is 0.5,
        // giving a 37-pixel stroke, a 3-pixel offset and a 55-pixel font after truncation.
        final float scaleFactor = (float) size / baseSize; // The scale factor to fit the drawable
        final int arcStrokeSize = (int) (baseArcStroke * scaleFactor);
        final int arcOffset = (int) (baseArcOffset  * scaleFactor);
        final int fontSize = (int) (baseFontSize * scaleFactor);

        Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        progressPaint.setStrokeWidth(arcStrokeSize);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setTypeface(ResourcesCompat.getFont(context, R.font.sfregular));

        Paint qualityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        qualityPaint.setTextSize(fontSize);
        qualityPaint.setColor(color);
        qualityPaint.setTextAlign(Paint.Align.CENTER);
        qualityPaint.setTypeface(ResourcesCompat.getFont(context, R.font.sfregular));

        RectF mOval = new RectF();
        // The oval is inset by the offset plus half the stroke so the thick stroke, which is
        // centred on the oval's edge, stays inside the bitmap.
        mOval .set(arcOffset + arcStrokeSize / 2,
                arcOffset + arcStrokeSize / 2,
                size - arcOffset - arcStrokeSize / 2,
                size  - arcOffset  - arcStrokeSize /2);

        Bitmap bitmap  = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw an arc
        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorNavigationDivider));
        // Angles run clockwise from three o'clock, so the track starts at 135 degrees and ends at
        // 410, leaving an 85-degree gap at the bottom.
        canvas.drawArc(mOval , 135, 275, false, progressPaint);

        // Draw the progress arc
        progressPaint.setColor(color);
        // Score is read on a 0 to 10 scale; for example, a score of 5 sweeps 275 * 5 / 10 = 137.5
        // degrees.
        canvas.drawArc(mOval , 135, (float) (275 * score / 10), false, progressPaint);

        // Draw score value in the center
        double average = score;
        // String.format uses the default locale, which LocaleHelper can change, so 7.456 shows as
        // 7.46 but the decimal separator may differ.
        String averageString = String.format("%.2f", average);

        // Ascent is negative, so subtracting it and halving puts the baseline about half the text
        // height below centre, which centres the text vertically before it is raised by the arc
        // offset.
        canvas.drawText(averageString, bitmap.getWidth() / 2, (bitmap.getHeight() - qualityPaint.ascent()) / 2 - arcOffset, qualityPaint);

        return bitmap;
    }

    public Bitmap getLineProgressWidget(Context context, double value, int color, double maxValue, ProgressType type)  {

        int mWidth, mHeight;

        // Width is a share of the screen width and height a dp value. SMALL_LONG spans the full
        // width, and BIG's sizes also serve any other type, including null.
        if (type == ProgressType.SMALL_LONG) {
            mWidth = context.getResources().getDisplayMetrics().widthPixels;
            mHeight = dpToPixels(context, 12);
        } else if (type == ProgressType.SMALL) {
            mWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.35);
            mHeight = dpToPixels(context, 5);
        } else if (type == ProgressType.MIDDLE) {
            mWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.45);
            mHeight = dpToPixels(context, 18);
        } else {
            mWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.68);
            mHeight = dpToPixels(context, 35);
        }

        Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        // The stroke is as thick as the bitmap is tall, and round caps extend each end by half
        // that, which is why lines start and stop half a height in from the edges.
        progressPaint.setStrokeWidth(mHeight);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorNavigationDivider));
        canvas.drawLine(mHeight / 2, mHeight / 2, mWidth - mHeight / 2,
                mHeight / 2, progressPaint);

        progressPaint.setColor(color);
        // For example, width 400, height 20, and a value of 30 out of a max of 60 give (400 - 10)
        // * 0.5 = 195 as the fill's end x.
        int valueWidth = (int) ((mWidth - mHeight / 2) * value / maxValue);

        // A fill that would end inside the left cap is drawn as a near-zero-length line so the
        // round cap still shows as a dot; zero or negative values draw nothing.
        if (valueWidth > mHeight/2)
            canvas.drawLine(mHeight / 2, mHeight / 2, valueWidth,
                    mHeight / 2, progressPaint);
        else if (valueWidth > 0 && valueWidth <= mHeight/2)
            canvas.drawLine(mHeight / 2, mHeight / 2, mHeight / 2 + 0.001f,
                    mHeight / 2, progressPaint);

        float density = context.getResources().getDisplayMetrics().density;

        if (type == ProgressType.BIG) {
            Paint qualityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            qualityPaint.setTextSize(mHeight / 2);
            qualityPaint.setColor(Color.parseColor("#FFFFFF"));
            qualityPaint.setTypeface(ResourcesCompat.getFont(context, R.font.sfregular));
            qualityPaint.setTextAlign(Paint.Align.LEFT);
            // The percentage is rounded, drawn in white starting a quarter of the height in, and
            // skipped when it rounds to 0.
            int intValue = (int) Math.round(100 * value / maxValue);
            if (intValue != 0)
                canvas.drawText(String.valueOf(intValue) + "%", mHeight / 4, mHeight / 2 + mHeight / 2 / 3, qualityPaint);
        }

        return bitmap;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Trim bitmap
    public Bitmap trim(Bitmap bmp) {

        // Crops to the bounding box of non-zero pixels, the large bounds one past the last such
        // column and row. An all-zero bitmap keeps the full bounds and comes back whole.
        int imgHeight = bmp.getHeight();
        int imgWidth  = bmp.getWidth();
        // The large bounds are exclusive, so the crop width and height passed to createBitmap are
        // plain differences.
        int smallX=0, largeX=imgWidth, smallY=0, largeY=imgHeight;
        int i,j;

        // Pixels are copied row by row, so the pixel at column i, row j sits at index i + j *
        // width.
        int[] bitmapPixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(bitmapPixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

    // Scanning smallX
    outerloop:
        for(i = 0; i < bmp.getWidth(); ++i){
            for(j = 0; j < bmp.getHeight(); ++j){
                int curPix = bitmapPixels[i+j*imgWidth];
                if((int)curPix != 0){
                    smallX = i;
                    break outerloop;
                }
            }
        }

    // Scanning smallY
    outerloop:
        for(j = 0; j < bmp.getHeight(); ++j){
            // Later scans start from bounds already found, since the columns left of smallX and
            // the rows above smallY hold only zero pixels.
            for(i = smallX; i < bmp.getWidth(); ++i){
                int curPix = bitmapPixels[i+j*imgWidth];
                if((int)curPix != 0){
                    smallY = j;
                    break outerloop;
                }
            }
        }

    // Scanning largeX
    outerloop:
        for(i = bmp.getWidth()-1; i >=smallX; --i){
            for(j = bmp.getHeight()-1; j >= smallY; --j){
                int curPix = bitmapPixels[i+j*imgWidth];
                if((int)curPix != 0){
                    largeX = i + 1;
                    break outerloop;
                }
            }
        }

    // Scanning largeY
    outerloop:
        for(j = bmp.getHeight()-1; j >=smallY; --j){
            for(i = bmp.getWidth()-1; i >= smallX; --i){
                int curPix = bitmapPixels[i+j*imgWidth];
                if((int)curPix != 0){
                    largeY=j + 1;
                    break outerloop;
                }
            }
        }

        // For a 10x10 bitmap whose only non-zero pixel is at column 3, row 4, the bounds are 3 to
        // 4 and 4 to 5, giving a 1x1 crop.
        return Bitmap.createBitmap(bmp, smallX, smallY, largeX-smallX, largeY-smallY);

    }

    private static int dpToPixels(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 2.75 gives
        // 13.75 + 0.5 = 14.25, so 14 pixels.
        return (int)(dp * density + 0.5f);
    }
}
