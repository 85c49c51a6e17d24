/*
 * Turns a photo into a pencil-sketch-style bitmap. convert desaturates the input, inverts the gray
 * result with a chosen alpha, blurs that inverse through RenderScript, then color-dodges the blur
 * against the gray image pixel by pixel. Each stage draws into a new ARGB_8888 bitmap, and every
 * amount is a percentage that the stage divides by 100. resizeBitmap is separate and shrinks an
 * image so its longer side fits a limit. getInstance lazily creates one shared instance, and the
 * class keeps no other state.
 */
package com.belvano.pencil.sketch.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.nio.IntBuffer;

@SuppressWarnings({"SuspiciousNameCombination"})
public class SketchMaker {

    private static SketchMaker sketchMaker = null;

    public static SketchMaker getInstance() {
        if (sketchMaker == null) {
            sketchMaker = new SketchMaker();
        }

        return sketchMaker;
    }

    // The gray bitmap is computed first because it feeds both the inversion and the final blend.
    public Bitmap convert(Context context, Bitmap bitmap, int desaturation, int inversionAlpha, int blurAmount, int blendAmount) {
        Bitmap gray = toGrayscale(bitmap, desaturation);
        Bitmap inverted = toInverted(gray, inversionAlpha);
        Bitmap blur = toBlur(context, inverted, blurAmount);

        return colorDodgeBlend(blur, gray, blendAmount);
    }

    private Bitmap toGrayscale(Bitmap bmpOriginal, float saturation) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // setSaturation works on a 0 to 1 scale, so desaturation 0 gives pure gray, 100 keeps the
        // original colors, and 50 halves the saturation.
        cm.setSaturation(saturation / 100);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    private Bitmap toInverted(Bitmap bitmap, float alpha) {
        // Each color channel becomes 255 minus its value, so 200 turns into 55. Alpha is
        // multiplied by alpha/100, so 50 halves the opacity.
        ColorMatrix invertedColorMatrix = new ColorMatrix(new float[]
                {
                        -1f, 0f, 0f, 0f, 255f,
                        0f, -1f, 0f, 0f, 255f,
                        0f, 0f, -1f, 0f, 255f,
                        0f, 0f, 0f, alpha / 100, 0f
                });

        ColorMatrixColorFilter invertedFilter = new ColorMatrixColorFilter(invertedColorMatrix);

        Bitmap invertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(invertedBitmap);
        Paint invertPaint = new Paint();
        invertPaint.setColorFilter(invertedFilter);
        canvas.drawBitmap(bitmap, 0, 0, invertPaint);

        return invertedBitmap;
    }

    private Bitmap toBlur(Context context, Bitmap bitmap, float blurAmount) {
        try {
            RenderScript renderScript = RenderScript.create(context);
            final Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

            // The intrinsic blur accepts a radius above 0 and up to 25, so blurAmount 100 maps to
            // 25 and 40 maps to 10. A value of 0 makes setRadius throw, and the catch below then
            // returns the unblurred input.
            script.setRadius(25f * blurAmount / 100);
            script.setInput(input);

            final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);

            final Allocation tmpOut = Allocation.createFromBitmap(renderScript, output);

            script.forEach(tmpOut);
            tmpOut.copyTo(output);
            renderScript.destroy();

            return output;
        } catch (Exception e) {
            return bitmap;
        }
    }

    // Division binds tighter than the shift, so the shift is (int)(blendAmount*8)/100. At 100 that
    // is 8, so a=50, b=55 gives 12800/200=64, and a=100, b=155 gives 25600/100, clamped to 255. A
    // fully white b returns 255 and avoids dividing by zero.
    private int colorDodge(final int a, final int b, float blendAmount) {
        if (b != 0xFF)
            return (int) Math.min(255f, ((long) a << (int) (blendAmount * 8) / 100) / (255f - b));
        return b;
    }

    private Bitmap colorDodgeBlend(Bitmap blur, Bitmap gray, float blendAmount) {
        // The blur copy is mutable because it receives the blended pixels and is returned. The
        // gray copy is recycled once it has been read.
        Bitmap firstBitmap = blur.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap secondBitmap = gray.copy(Bitmap.Config.ARGB_8888, false);

        IntBuffer firstBuffer = IntBuffer.allocate(firstBitmap.getWidth() * firstBitmap.getHeight()),
                secondBuffer = IntBuffer.allocate(secondBitmap.getWidth() * secondBitmap.getHeight()),
                outBuffer = IntBuffer.allocate(firstBitmap.getWidth() * firstBitmap.getHeight());

        firstBitmap.copyPixelsToBuffer(firstBuffer);
        // copyPixelsToBuffer leaves the position at the end, so each buffer is rewound before the
        // loop reads it with get.
        firstBuffer.rewind();
        secondBitmap.copyPixelsToBuffer(secondBuffer);
        secondBuffer.rewind();
        outBuffer.rewind();

        while (outBuffer.position() < outBuffer.limit()) {
            int filterInt = secondBuffer.get();
            int srcInt = firstBuffer.get();

            int redValueFilter = Color.red(filterInt);
            int greenValueFilter = Color.green(filterInt);
            int blueValueFilter = Color.blue(filterInt);

            int redValueSrc = Color.red(srcInt);
            int greenValueSrc = Color.green(srcInt);
            int blueValueSrc = Color.blue(srcInt);

            int redValueFinal = colorDodge(redValueFilter, redValueSrc, blendAmount);
            int greenValueFinal = colorDodge(greenValueFilter, greenValueSrc, blendAmount);
            int blueValueFinal = colorDodge(blueValueFilter, blueValueSrc, blendAmount);

            // Output alpha scales with blendAmount: 100 gives 255 and 50 gives 127.
            int pixel = Color.argb((int) (255 * blendAmount) / 100, redValueFinal, greenValueFinal, blueValueFinal);

            outBuffer.put(pixel);
        }

        // The rewind is needed because the loop's put calls left the position at the limit.
        outBuffer.rewind();

        firstBitmap.copyPixelsFromBuffer(outBuffer);
        secondBitmap.recycle();

        return firstBitmap;
    }

    // The input is returned unchanged when its longer side is below max. Otherwise both sides
    // scale by max/longer, so 4000x3000 with max 1000 becomes 1000x750.
    public Bitmap resizeBitmap(Bitmap bitmap, int max) {
        int actualMax = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();

        if (actualMax < max) {
            return bitmap;
        }

        double ratio = 1.0 / ((double) actualMax / max);

        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), true);
    }
}
