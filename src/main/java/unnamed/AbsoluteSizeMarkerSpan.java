/*
 * An absolute text-size span, sized in pixels, that is also typed as a SizeMarker.
 */
package unnamed;

import android.text.style.AbsoluteSizeSpan;

public final class AbsoluteSizeMarkerSpan extends AbsoluteSizeSpan implements SizeMarker {

    public AbsoluteSizeMarkerSpan(final int size) {
        super(size);
    }
}
