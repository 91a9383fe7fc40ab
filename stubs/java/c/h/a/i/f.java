// Stand-in for the host's film model, one cell of the film grid; setters as TgPasta calls them.
package c.h.a.i;

public class f {
    public String titulo = "", tipo = "", streamId = "", capa = "", extensao = "", nota = "";
    /** Posição em ms e duração em s (faixa "Continuar assistindo"). */
    public long posicao, duracao;

    public void t0(String s) { titulo = s; }
    public void C0(String s) { tipo = s; }
    public void B0(String s) { streamId = s; }
    public void g0(String s) {}
    public void A0(String s) { capa = s; }
    public void u0(String s) {}
    public void i0(String s) { extensao = s; }
    public void y0(String s) { nota = s; }
    public void r0(long l) { posicao = l; }
    public void q0(long l) { duracao = l; }
    public String Y() { return streamId; }
}
