// Stand-in for what a network TV plays (used by the Roku, DLNA and Chromecast stand-ins): the video it was
// given, and a position that advances with time while it plays and stands still while paused.
package aparelhos;

public final class Midia {
    private String url, titulo;
    private long base, desde;
    private boolean tocando;

    /** Recebe um vídeo, parado em inicioMs até pausar(false). */
    public synchronized void carregar(String url, String titulo, long inicioMs) {
        this.url = url; this.titulo = titulo;
        base = Math.max(0, inicioMs); desde = System.currentTimeMillis(); tocando = false;
    }

    public synchronized void pausar(boolean pausa) {
        if (url == null) return;
        base = posicao(); desde = System.currentTimeMillis(); tocando = !pausa;
    }

    public synchronized void irPara(long ms) {
        base = Math.max(0, ms); desde = System.currentTimeMillis();
    }

    public synchronized void parar() {
        url = titulo = null; base = 0; tocando = false;
    }

    public synchronized String url() { return url; }
    public synchronized String titulo() { return titulo; }
    public synchronized boolean tocando() { return tocando; }
    public synchronized long posicao() { return base + (tocando ? System.currentTimeMillis() - desde : 0); }
}
