// Stand-in for the host's copy of Picasso's Callback (c.k.b.e): onSuccess, and a() for onError.
package c.k.b;

public interface e_2 {
    void onSuccess();

    void a();
}
