// Stand-in for the host's episode model, one cell of the series "continue watching" row; setters as TgPasta calls them.
package com.cynorix.iptvsmarterstvbox.model.callback;

public class GetEpisdoeDetailsCallback {
    public String capa = "", titulo = "", epTitulo = "", posicao = "0", duracao = "0", id = "", extensao = "", rotulo = "";
    public Integer temporada = 0, episodio = 0;

    public void J(String s) { capa = s; }
    public void P(String s) { titulo = s; }
    public void Q(String s) { epTitulo = s; }
    public void M(Integer i) { temporada = i; }
    public void E(Integer i) { episodio = i; }
    /** Posição em ms. */
    public void D(String s) { posicao = s; }
    /** Duração em s. */
    public void C(String s) { duracao = s; }
    public void w(String s) {}
    public void G(String s) { id = s; }
    public void x(String s) { extensao = s; }
    public void R(String s) { rotulo = s; }
    public String j() { return id; }
}
