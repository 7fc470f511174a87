package com.galrelor.android.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import app.logging.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Renders views and text into bitmaps, stacks bitmaps and writes them to JPEG files.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The view as drawn on screen, scaled to the width (the height keeps the view's proportions).
     * A view that is not laid out yet is laid out at that width first.
     */
    public static Bitmap viewToBitmap(View view, int width, Bitmap.Config config) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        float scale = (float) width / view.getWidth();
        int height = Math.max(1, Math.round(view.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The text wrapped to the width on a plain background, with a margin of half a line around it.
     */
    public static Bitmap textToBitmap(String text, int backgroundColor, int textColor, int width, int textSize,
                                      Bitmap.Config config) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        int margin = textSize / 2;
        StaticLayout layout = new StaticLayout(text, paint, Math.max(1, width - 2 * margin),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        Bitmap bitmap = Bitmap.createBitmap(width, layout.getHeight() + 2 * margin, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        canvas.translate(margin, margin);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * One bitmap with the top one above the bottom one, as wide as the wider of the two.
     */
    public static Bitmap mergeBitmaps(Bitmap top, Bitmap bottom, Bitmap.Config config) {
        Bitmap merged = Bitmap.createBitmap(Math.max(top.getWidth(), bottom.getWidth()),
                top.getHeight() + bottom.getHeight(), config);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return merged;
    }

    /**
     * The bitmap as a JPEG of the quality (0-100).
     */
    public static byte[] toJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Writes the bitmap as a JPEG of the quality (0-100) to the named file in the directory.
     *
     * @param recycle whether the bitmap is recycled once written
     * @return the file, or null when it could not be written
     */
    public static File saveToFile(String fileName, File directory, Bitmap bitmap, boolean recycle, int quality) {
        File file = new File(directory, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(toJpeg(bitmap, quality));
        } catch (IOException e) {
            AppLog.error(e, "Cannot write %s", file);
            file = null;
        }
        if (recycle) {
            bitmap.recycle();
        }
        return file;
    }
}
