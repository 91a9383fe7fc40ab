// Stand-in for the host's copy of ButterKnife's view finder (butterknife.internal.Utils): c = findRequiredViewAsType.
package b.c;

import android.view.View;

public class c_2 {
    public static <T> T c(View source, int id, String who, Class<T> cls) {
        View v = source.findViewById(id);
        if (v == null) {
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
