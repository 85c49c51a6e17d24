/*
 * Checks SketchMaker's resize limit of 1000 on the longest side, against a small picture and a
 * tall one.
 */
package com.belvano.pencil.sketch.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SketchMakerTest {

    @Test
    public void resizeLeavesSmallPicturesAloneAndScalesLargeOnesToTheirLongestSide() {
        Bitmap small = Bitmap.createBitmap(999, 500, Bitmap.Config.ARGB_8888);
        // 999 is under the limit, so the very same bitmap instance comes back.
        assertSame(small, SketchMaker.getInstance().resizeBitmap(small, 1000));

        Bitmap portrait = SketchMaker.getInstance().resizeBitmap(Bitmap.createBitmap(900, 3000, Bitmap.Config.ARGB_8888), 1000);
        // Scale 1000 / 3000 gives 900 to 300 and 3000 to 1000.
        assertEquals(300, portrait.getWidth());
        assertEquals(1000, portrait.getHeight());
    }
}
