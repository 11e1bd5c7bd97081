// Stands in for Android 16's WallpaperDescription, which Robolectric's wallpaper shadow names and
// android-all 15 lacks: a description with no crop hints.
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
