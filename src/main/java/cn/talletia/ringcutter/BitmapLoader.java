package cn.talletia.ringcutter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads the trim bars' bitmaps from drawable resources and frees them again.
 */
public class BitmapLoader {

    public static Bitmap load(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
