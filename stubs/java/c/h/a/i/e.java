// Stand-in for the host's category model (one row of a screen's category list); setters as TgPasta calls them.
package c.h.a.i;

public class e {
    public String id = "", nome = "";
    public int qtd;

    public void g(String s) { id = s; }
    public void h(String s) { nome = s; }
    public void i(int n) { qtd = n; }
    public String b() { return id; }
}
