package com.galrelor.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad the user signs on with a finger: each touch draws a stroke, clearSignature empties the
 * pad. The strokes are drawn by onDraw, so drawing the view into a bitmap of getBitmapConfig()
 * gives back the signature.
 */
public class SignatureView extends View {

    /**
     * Hears the start of each stroke.
     */
    public interface SignatureStartedCallback {
        void onSignatureStarted(MotionEvent event);
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean signed;
    private float lastX;
    private float lastY;
    private SignatureStartedCallback signatureStartedCallback;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setSignatureStartedCallback(SignatureStartedCallback callback) {
        signatureStartedCallback = callback;
    }

    /**
     * True once a stroke was drawn since the pad was last cleared.
     */
    public boolean hasSignature() {
        return signed;
    }

    public void clearSignature() {
        path.reset();
        signed = false;
        invalidate();
    }

    /**
     * The configuration of the bitmaps the signature is rendered into.
     */
    public Bitmap.Config getBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A dot is a stroke too: a tap without moving still marks the pad.
                path.moveTo(x, y);
                path.lineTo(x + 0.1f, y);
                signed = true;
                if (signatureStartedCallback != null) {
                    signatureStartedCallback.onSignatureStarted(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                // Smooths the stroke through the midpoint of the last two points.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    path.lineTo(x, y);
                }
                break;
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
