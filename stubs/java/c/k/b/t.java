// Stand-in for the host's copy of Picasso (c.k.b.t): hands on to the real com.squareup.picasso.Picasso 2.5.2.
package c.k.b;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class t {
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** Picasso.with. */
    public static t q(Context context) {
        return new t(Picasso.with(context));
    }

    /** Picasso.load(String). */
    public y l(String path) {
        return new y(picasso.load(path));
    }

    /** Picasso.load(int): a drawable resource. */
    public y l(int resourceId) {
        return new y(picasso.load(resourceId));
    }
}
