// Stand-in for ButterKnife's view finder, butterknife.internal.Utils (Maven Central serves ButterKnife only as an Android AAR).
package butterknife.internal;

import android.view.View;

public class Utils {
    public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> cls) {
        View v = source.findViewById(id);
        if (v == null) {
            // Unlike ButterKnife, this not-found message leaves out the hint to add @Nullable or
            // @Optional.
            throw new IllegalStateException("Required view '" + source.getResources().getResourceEntryName(id)
                    + "' with ID " + id + " for " + who + " was not found.");
        }
        try {
            return cls.cast(v);
        } catch (ClassCastException e) {
            throw new IllegalStateException("View '" + source.getResources().getResourceEntryName(id)
                    + "' with ID " + id + " for " + who + " was of the wrong type.", e);
        }
    }
}
