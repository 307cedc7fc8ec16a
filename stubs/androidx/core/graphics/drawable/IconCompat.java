/*
 * Stand-in for androidx.core's IconCompat, written for this app. The served androidx.core keeps
 * IconCompat(int), mObj1 and createLegacyIconFromAdaptiveIcon non-public, and MainActivity uses
 * them directly; this class holds only the members MainActivity uses.
 */
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {

    public static final int TYPE_BITMAP = 1;
    public static final int TYPE_RESOURCE = 2;
    public static final int TYPE_ADAPTIVE_BITMAP = 5;

    public int mType;
    /** The bitmap, or for a resource icon its full name "pkg:type/name". */
    public Object mObj1;
    /** The resource id of a resource icon. */
    public int mInt1;

    public IconCompat(int type) {
        mType = type;
    }

    public Icon toIcon(Context context) {
        switch (mType) {
            case TYPE_BITMAP:
                return Icon.createWithBitmap((Bitmap) mObj1);
            case TYPE_ADAPTIVE_BITMAP:
                return Icon.createWithAdaptiveBitmap((Bitmap) mObj1);
            case TYPE_RESOURCE:
                return Icon.createWithResource(getResPackage(), mInt1);
            default:
                throw new IllegalArgumentException("Unknown icon type " + mType);
        }
    }

    public String getResPackage() {
        return ((String) mObj1).split(":", -1)[0];
    }

    /**
     * An adaptive bitmap shows only its centre two thirds; that square is the legacy icon. No
     * shadow is drawn.
     */
    public static Bitmap createLegacyIconFromAdaptiveIcon(Bitmap adaptiveIcon, boolean addShadow) {
        int size = Math.min(adaptiveIcon.getWidth(), adaptiveIcon.getHeight()) * 2 / 3;
        return Bitmap.createBitmap(adaptiveIcon, (adaptiveIcon.getWidth() - size) / 2, (adaptiveIcon.getHeight() - size) / 2, size, size);
    }
}
