/*
 * Checks BitmapUtil.drawableToBitmap on three kinds of drawable: a BitmapDrawable returns its own
 * bitmap object, a shape with a set size is drawn at that size, and a drawable without a size
 * gives a 1 x 1 bitmap.
 */
package com.tellavan.wonder_ai.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Test
    public void bitmapDrawableGivesItsBitmapOthersAreDrawnAtTheirSize() {
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        assertSame(bitmap, BitmapUtil.drawableToBitmap(
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap)));

        GradientDrawable shape = new GradientDrawable();
        shape.setSize(20, 10);
        Bitmap drawn = BitmapUtil.drawableToBitmap(shape);
        assertEquals(20, drawn.getWidth());
        assertEquals(10, drawn.getHeight());

        // A ColorDrawable reports no intrinsic size, so the result falls back to 1 x 1.
        Bitmap colour = BitmapUtil.drawableToBitmap(new ColorDrawable(Color.RED));
        assertEquals(1, colour.getWidth());
        assertEquals(1, colour.getHeight());
    }
}
