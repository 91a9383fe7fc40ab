/*
 * Checks on a Robolectric-built ViewDetailsActivity that, once SemTrailer is installed on the
 * application, all three trailer views are hidden and cannot take focus.
 */
package com.melnofen;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;


import com.cynorix.iptvsmarterstvbox.view.activity.ViewDetailsActivity;
import com.cynorix.priv8cast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SemTrailerTest {
    @Test
    public void trailerViewsHiddenOnDetailScreen() {
        // SemTrailer is installed before the activity is built, so it is in place while the screen
        // is created and laid out.
        SemTrailer.install(org.robolectric.RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(ViewDetailsActivity.class).setup().get();
        for (int id : new int[]{R.id.ll_watch_trailer_button_main_layout, R.id.ll_watch_trailer, R.id.tv_watch_trailer}) {
            View v = a.findViewById(id);
            assertEquals(View.GONE, v.getVisibility());
            assertFalse(v.isFocusable());
        }
    }
}
