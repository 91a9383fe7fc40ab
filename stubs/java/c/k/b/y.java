// Stand-in for the host's copy of Picasso's RequestCreator (its obfuscated name is never written in the
// code; y is a guess). The two no-arg chain methods can't be mapped from the code: e() is taken as fit()
// and a() as centerCrop(), the usual pair for a cover in a grid.
package c.k.b;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public class y {
    private final RequestCreator pedido;

    y(RequestCreator pedido) {
        this.pedido = pedido;
    }

    /** fit(). */
    public y e() {
        pedido.fit();
        return this;
    }

    /** centerCrop(). */
    public y a() {
        pedido.centerCrop();
        return this;
    }

    /** into(ImageView, Callback). */
    public void h(ImageView alvo, final e_2 callback) {
        pedido.into(alvo, new Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError() {
                callback.a();
            }
        });
    }
}
