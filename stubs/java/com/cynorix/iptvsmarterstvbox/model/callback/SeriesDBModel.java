// Stand-in for the host's series model, one cell of the series grid; setters as TgPasta calls them.
package com.cynorix.iptvsmarterstvbox.model.callback;

public class SeriesDBModel {
    public String nome = "", tipo = "", capa = "", sinopse = "", genero = "", lancamento = "", nota = "";
    public int id;

    public void v(String s) { nome = s; }
    public void x(String s) { tipo = s; }
    public void I(int i) { id = i; }
    public void B(String s) { capa = s; }
    public void F(String s) { sinopse = s; }
    public void D(String s) { genero = s; }
    public void H(String s) { lancamento = s; }
    public void G(String s) { nota = s; }
}
