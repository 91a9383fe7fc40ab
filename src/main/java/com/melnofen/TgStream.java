package com.melnofen;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Servidor HTTP local que entrega vídeos do Telegram para o player.
 */
final class TgStream {

    private static final int BLOCO = 256 * 1024;
    private static final long JANELA_MIN = 16L * 1024 * 1024;
    private static final long ADIANTE = 96L * 1024 * 1024;
    private static final long MINIMO = 48L * 1024 * 1024;
    /** Tempo máximo esperando bytes novos antes de desistir da conexão. */
    private static final long ESPERA_MAX_MS = 60000;
    /** Depois desse tempo sem conexão aberta o vídeo é apagado do disco. */
    private static final long PARADO_MS = 120000;

    private static final ConcurrentHashMap<Integer, AtomicInteger> GERACAO = new ConcurrentHashMap<>();
    /** Até onde foi pedido o último downloadFile de cada arquivo. */
    private static final ConcurrentHashMap<Integer, Long> ALVO = new ConcurrentHashMap<>();
    /** Evita apagar/recomeçar o mesmo arquivo mais de uma vez em 5 s (um para cada request). */
    private static final ConcurrentHashMap<Integer, Long> APAGADO = new ConcurrentHashMap<>();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern CAMINHO = Pattern.compile("^/([0-9a-f]+)/f/(\\d+)(/.*)?$");
    /** Prefixo aleatório das URLs deste processo; só quem recebeu a URL acessa. */
    private static final String CHAVE = novaChave();
    /** Por vídeo, os SEQ das conexões abertas (o de número mais alto é o visto). */
    private static final ConcurrentHashMap<Integer, ConcurrentSkipListSet<Integer>> ABERTAS =
            new ConcurrentHashMap<>();
    private static final AtomicInteger SEQ = new AtomicInteger();
    /** Quando cada vídeo ficou sem conexão aberta. */
    private static final ConcurrentHashMap<Integer, Long> SOLTO = new ConcurrentHashMap<>();

    private static Context ctx;
    private static ServerSocket servidor;

    /** URL local do arquivo; o servidor só sobe quando alguém chama. */
    static synchronized String url(Context c, final int fileId, String nome) throws Exception {
        // The application context is kept, since the static field outlives the caller.
        ctx = c.getApplicationContext();
        if (servidor == null || servidor.isClosed()) iniciar();

        if (nome == null || nome.isEmpty()) nome = "video.mp4";
        Tg.TOCADOS.add(fileId);
        // URLEncoder writes spaces as "+", which a URL path does not read as a space.
        return "http://127.0.0.1:" + servidor.getLocalPort() + "/" + CHAVE + "/f/" + fileId + "/"
                + URLEncoder.encode(nome, "UTF-8").replace("+", "%20");
    }

    private static String novaChave() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // 16 random bytes give 32 lowercase hex characters, which is what CAMINHO accepts.
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }

    private static void iniciar() throws Exception {
        final ServerSocket ss = new ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"));
        servidor = ss;
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        Thread c = new Thread(new Runnable() {
                            public void run() { atender(s); }
                        }, "priv8-tg-http");
                        c.setDaemon(true);
                        c.start();
                    } catch (Throwable t) {
                        Log.w("priv8tg", "accept: " + t);
                    }
                }
            }
        }, "priv8-tg-server");
        t.setDaemon(true);
        t.start();
    }

    private static void atender(Socket s) {
        try {
            // A client that stops sending headers is dropped after 30 s.
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String linha = lerLinha(in);
            if (linha == null) return;
            String[] partes = linha.split(" ");
            String metodo = partes[0];
            String caminho = partes.length > 1 ? partes[1] : "";

            long inicio = 0, fim = -1;
            boolean parcial = false;
            String l;
            // Headers end at the first empty line or at end of stream.
            while ((l = lerLinha(in)) != null && !l.isEmpty()) {
                if (l.toLowerCase(Locale.US).startsWith("range:")) {
                    Matcher m = RANGE.matcher(l.substring(6).trim());
                    if (m.find()) {
                        parcial = true;
                        if (!m.group(1).isEmpty()) inicio = Long.parseLong(m.group(1));
                        // "bytes=-N": os N últimos bytes (inicio negativo até saber o tamanho).
                        if (!m.group(2).isEmpty() && m.group(1).isEmpty()) inicio = -Long.parseLong(m.group(2));
                        else if (!m.group(2).isEmpty()) fim = Long.parseLong(m.group(2));
                    }
                }
            }

            Matcher m = CAMINHO.matcher(caminho);
            OutputStream out = s.getOutputStream();
            // MessageDigest.isEqual compares the key in time that does not depend on where the
            // bytes differ. A wrong key and an unknown path both get the same 404.
            if (!m.matches() || !MessageDigest.isEqual(m.group(1).getBytes("US-ASCII"),
                    CHAVE.getBytes("US-ASCII"))) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes("US-ASCII"));
                return;
            }
            int fileId = Integer.parseInt(m.group(2));
            Tg tg = Tg.get(ctx);
            JSONObject info = tg.chamar(Tg.obj("@type", "getFile",
                    "file_id", fileId), 20000);
            long total = info.optLong("size");
            if (total <= 0) total = info.optLong("expected_size");

            long de = inicio < 0 ? Math.max(0, total + inicio) : inicio;
            // An open or too-large end is clamped to the last byte. A size of 0 gives ate = -1,
            // which answers 416.
            long ate = fim < 0 || fim >= total ? total - 1 : fim;
            if (de > ate) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                return;
            }
            String mime = tipo(m.group(3) == null ? "" : m.group(3).toLowerCase(Locale.US));
            StringBuilder h = new StringBuilder();
            // 206 is sent only when a Range header matched; otherwise the full body goes out with
            // 200.
            if (parcial) {
                h.append("HTTP/1.1 206 Partial Content\r\n")
                        .append("Content-Range: bytes ").append(de).append("-").append(ate)
                        .append("/").append(total).append("\r\n");
            } else {
                h.append("HTTP/1.1 200 OK\r\n");
            }
            h.append("Content-Type: ").append(mime).append("\r\n")
                    .append("Accept-Ranges: bytes\r\n")
                    .append("Content-Length: ").append(ate - de + 1).append("\r\n")
                    .append("Connection: close\r\n\r\n");
            out.write(h.toString().getBytes("US-ASCII"));
            // HEAD gets only the headers.
            if ("HEAD".equals(metodo)) return;

            enviar(tg, fileId, de, ate, out, s, in);
        } catch (Throwable t) {
            Log.i("priv8tg", "http: " + t);
        } finally {
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Envia os bytes [de, ate] ao player à medida que o TDLib os baixa: lê do arquivo
     * local quando há caminho, senão pelo readFilePart.
     */
    private static void enviar(final Tg tg, final int fileId, long de, long ate,
            OutputStream out, final Socket sock, InputStream sockIn) throws Exception {
        // SEQ dá a ordem exata de abertura; a conexão vista é a de número mais alto.
        ABERTAS.putIfAbsent(fileId, new ConcurrentSkipListSet<Integer>());
        // Opening a connection cancels any pending delete for this video.
        SOLTO.remove(fileId);
        final ConcurrentSkipListSet<Integer> open = ABERTAS.get(fileId);
        final int seq = SEQ.incrementAndGet();
        open.add(seq);
        int geracao0 = geracao(fileId).get();

        byte[] buf = new byte[BLOCO];
        long ultimaChamada = 0, paradoDesde = 0, ultimoAdiante = 0;
        String[] caminhoAberto = new String[] {""};
        RandomAccessFile[] raf = new RandomAccessFile[1];
        try {
        while (de <= ate) {
            JSONObject pref = tg.chamar(Tg.obj(
                    "@type", "getFileDownloadedPrefixSize",
                    "file_id", fileId,
                    "offset", de), 20000);
            long pronto = pref.optLong("size");
            if (pronto <= 0) {
                long agora = System.currentTimeMillis();
                long desde = agora - ultimaChamada;
                // Sem bytes prontos: confere se o player ainda está lá.
                if (desde > 1000 && fechou(sock, sockIn)) {
                    throw new Exception("player fechou a conexão");
                }
                // Só a conexão mais recente pede download, e só se nenhum cobre este ponto.
                if (seq == open.last() && desde > 1000 && !baixandoAte(tg.arquivo(fileId), de)) {
                    long janela = janela(limite(tg, fileId));
                    Log.i("priv8tg", "baixar " + fileId + " a partir de " + de
                            + " (" + Espaco.mb(janela) + " à frente)");
                    baixar(tg, fileId, de, janela);
                    ultimaChamada = agora;
                }
                // paradoDesde is cleared whenever bytes arrive. Only 60 s in a row with nothing
                // ready ends the connection.
                if (paradoDesde == 0) {
                    paradoDesde = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - paradoDesde > ESPERA_MAX_MS) {
                    throw new Exception("download parado");
                }
                Thread.sleep(120);
                continue;
            }
            // O arquivo foi apagado e recomeçado: o arquivo aberto não vale mais.
            if (geracao(fileId).get() != geracao0) {
                geracao0 = geracao(fileId).get();
                if (raf[0] != null) raf[0].close();
                raf[0] = null;
                caminhoAberto[0] = "";
            }
            // Each write is capped by the bytes ready at de, by BLOCO and by what is left of the
            // range. With 1 MB ready and 100 bytes left it sends 100; with 1 MB ready and plenty
            // left, 256 KB.
            int len = (int) Math.min(Math.min(pronto, BLOCO), ate - de + 1);
            // Com caminho local, leitura direta do disco; reabre se o caminho muda.
            JSONObject info = tg.arquivo(fileId);
            String caminho = info == null ? "" : info.optJSONObject("local").optString("path", "");
            int lido;
            if (!caminho.isEmpty()) {
                if (!caminho.equals(caminhoAberto[0])) {
                    if (raf[0] != null) raf[0].close();
                    caminhoAberto[0] = caminho;
                    // Only the newest connection restarts the download; the others wait and retry.
                    try { raf[0] = new RandomAccessFile(caminho, "r"); } catch (FileNotFoundException fnf) {
                        // Arquivo sumiu durante a leitura (limpeza de cache): baixa de novo.
                        if (seq == open.last()) recomecar(tg, fileId, de);
                        Thread.sleep(300);
                        paradoDesde = 0;
                        raf[0] = null;
                        caminhoAberto[0] = "";
                        continue;
                    }
                }
                raf[0].seek(de); lido = raf[0].read(buf, 0, len);
                if (lido <= 0) { Thread.sleep(100); paradoDesde = 0; continue; }
                out.write(buf, 0, lido);
            } else {
                byte[] bytes = Base64.decode(tg.chamar(Tg.obj(
                        "@type", "readFilePart",
                        "file_id", fileId,
                        "offset", de,
                        "count", len), 20000).optString("data"), Base64.DEFAULT);
                if (bytes.length == 0) { Thread.sleep(100); paradoDesde = 0; continue; }
                out.write(bytes); lido = bytes.length;
            }
            de += lido;

            // A conexão mais recente mantém o download à frente, no máximo uma vez por segundo.
            if (seq == open.last() && System.currentTimeMillis() - ultimoAdiante > 1000) {
                ultimoAdiante = System.currentTimeMillis();
                // pronto - lido is what is still ready past the new de. With 1 MB ready and 256 KB
                // just sent, 768 KB is left.
                manterAdiante(tg, fileId, de, Math.max(0, pronto - lido), ate);
            }
            paradoDesde = 0;
        }
        out.flush();
        } finally {
            open.remove(seq);
            if (raf[0] != null) raf[0].close();
            // The last connection to close starts the countdown to deleting the file.
            if (open.isEmpty()) apagarDepois(tg, fileId);
        }
    }

    /**
     * Depois de PARADO_MS sem conexão aberta, cancela o download e apaga o
     * arquivo do disco.
     */
    private static void apagarDepois(final Tg tg, final int fileId) {
        final long marca = System.currentTimeMillis();
        // Only the first caller starts the thread; later callers just refresh the mark.
        if (SOLTO.put(fileId, marca) != null) return;
        Thread apagar = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Long feito = SOLTO.get(fileId);
                        if (feito == null) return;
                        // The mark is read again on every pass, so a later put pushes the deadline
                        // back. A remove, as when a connection opens, ends the thread.
                        long falta = PARADO_MS - (System.currentTimeMillis() - feito);
                        if (falta <= 0) break;
                        Thread.sleep(falta);
                    }
                    // Alguém voltou a assistir: não apaga.
                    ConcurrentSkipListSet<Integer> atuais = ABERTAS.get(fileId);
                    // A connection may have opened while this thread slept, so the set is checked
                    // again before deleting.
                    if (atuais != null && !atuais.isEmpty()) { SOLTO.remove(fileId); return; }
                    SOLTO.remove(fileId);
                    long vivo = baixado(tg, fileId);
                    tg.chamar(Tg.obj("@type", "cancelDownloadFile", "file_id", fileId, "only_if_pending", false), 20000);
                    tg.chamar(Tg.obj("@type", "deleteFile", "file_id", fileId), 20000);
                    // Bumping the generation makes open readers drop their file handle and reopen.
                    geracao(fileId).incrementAndGet();
                    ALVO.remove(fileId);
                    Log.i("priv8tg", "espaço: vídeo " + fileId + " parado há 2 min, "
                            + Espaco.mb(vivo) + " apagados do disco");
                } catch (Throwable t) {
                    SOLTO.remove(fileId);
                    Log.i("priv8tg", "espaço: " + t);
                }
            }
        }, "priv8-tg-solta");
        apagar.setDaemon(true);
        apagar.start();
    }

    /** Contador que muda sempre que o arquivo é apagado, para quem lê reabrir. */
    private static AtomicInteger geracao(int fileId) {
        AtomicInteger g = GERACAO.get(fileId);
        if (g == null) {
            // putIfAbsent makes concurrent callers share one counter.
            GERACAO.putIfAbsent(fileId, new AtomicInteger());
            return GERACAO.get(fileId);
        }
        return g;
    }

    /**
     * O arquivo sumiu do disco (limpeza do Android): cancela, apaga e baixa de novo
     * a partir de onde a leitura parou. No máximo uma vez a cada 5 s.
     */
    private static void recomecar(Tg tg, int fileId, long de) {
        Long ult = APAGADO.get(fileId);
        // A second call within 5 s returns without touching the download.
        if (ult != null && System.currentTimeMillis() - ult < 5000) return; // já em curso
        APAGADO.put(fileId, System.currentTimeMillis());
        try {
            Log.i("priv8tg", "espaço: o arquivo do vídeo " + fileId
                    + " sumiu do disco (limpeza do Android), baixa de novo de " + de);
            tg.chamar(Tg.obj("@type", "cancelDownloadFile", "file_id", fileId, "only_if_pending", false), 20000);
            tg.chamar(Tg.obj("@type", "deleteFile", "file_id", fileId), 20000);
            geracao(fileId).incrementAndGet();
            baixar(tg, fileId, de, janela(limite(tg, fileId)));
        } catch (Throwable t) {
            Log.i("priv8tg", "espaço: " + t);
        }
    }

    /**
     * A conexão com o player foi fechada? Lê um byte com timeout de 1 ms: fim de
     * stream ou erro significa que fechou; timeout, que segue aberta.
     */
    private static boolean fechou(Socket sock, InputStream sockIn) {
        int b;
        try {
            // With a 1 ms timeout the read returns at once, and the 30 s timeout set in atender is
            // restored on every path.
            sock.setSoTimeout(1);
            b = sockIn.read();
        } catch (SocketTimeoutException nada) {
            try { sock.setSoTimeout(30000); } catch (Throwable ignored) {}
            return false;
        } catch (Throwable t) {
            try { sock.setSoTimeout(30000); } catch (Throwable ignored) {}
            return true;
        }
        try { sock.setSoTimeout(30000); } catch (Throwable ignored) {}
        return b < 0;
    }

    private static long baixado(Tg tg, int fileId) {
        JSONObject info = tg.arquivo(fileId);
        JSONObject local = info == null ? null : info.optJSONObject("local");
        return local == null ? 0 : local.optLong("downloaded_size");
    }

    /** Quanto deste vídeo pode ficar no disco: pelo menos MINIMO. */
    private static long limite(Tg tg, int fileId) {
        // Never below MINIMO (48 MB), whatever Espaco.limite returns.
        return Math.max(MINIMO, Espaco.limite(ctx.getCacheDir(), baixado(tg, fileId)));
    }

    /** Quanto baixar à frente: um terço do limite, entre JANELA_MIN e ADIANTE. */
    private static long janela(long limite) {
        // With a 150 MB limit the window is 50 MB. The 48 MB minimum limit gives the 16 MB floor,
        // and a 600 MB limit is capped at 96 MB.
        return Math.min(ADIANTE, Math.max(JANELA_MIN, limite / 3));
    }

    /** Pede ao TDLib o trecho a partir de offset e guarda até onde ele vai. */
    private static void baixar(Tg tg, int fileId, long offset, long limit) throws Exception {
        // ALVO keeps the end offset of the last request; manterAdiante compares against it.
        ALVO.put(fileId, offset + limit);
        tg.chamar(Tg.obj("@type", "downloadFile", "file_id", fileId, "priority", 32,
                "offset", offset, "limit", limit, "synchronous", false), 20000);
    }

    /** Há um download ativo que cobre o ponto ate (com 2 MB de folga à frente)? */
    private static boolean baixandoAte(JSONObject info, long ate) {
        JSONObject local = info == null ? null : info.optJSONObject("local");
        if (local == null || !local.optBoolean("is_downloading_active")) return false;
        long ancora = local.optLong("download_offset");
        long pronto = local.optLong("downloaded_prefix_size");
        // The point counts as covered from the download start up to its ready prefix plus 2 MB.
        // With the start at 10 MB and 3 MB ready, any point from 10 MB to 15 MB is covered.
        return ancora <= ate && ate <= ancora + pronto + 2 * 1024 * 1024;
    }

    private static void manterAdiante(Tg tg, int fileId, long de, long pronto, long ate)
            throws Exception {
        // Logo depois de apagar/recomeçar, espera 5 s antes de mexer de novo.
        Long mudou = APAGADO.get(fileId);
        if (mudou != null && System.currentTimeMillis() - mudou < 5000) return;
        long limite = limite(tg, fileId);
        long meta = janela(limite);
        long bruto = baixado(tg, fileId);
        // Passou do limite: apaga o que já foi baixado e continua do ponto de leitura.
        if (bruto > limite) {
            // Setting APAGADO makes both manterAdiante and recomecar stand still for the next 5 s.
            APAGADO.put(fileId, System.currentTimeMillis());
            Log.i("priv8tg", "espaço: vídeo " + fileId + " com " + Espaco.mb(bruto)
                    + " no disco (limite " + Espaco.mb(limite)
                    + "): apaga o que já passou e continua de " + de);
            tg.chamar(Tg.obj("@type", "cancelDownloadFile", "file_id", fileId, "only_if_pending", false), 20000);
            tg.chamar(Tg.obj("@type", "deleteFile", "file_id", fileId), 20000);
            geracao(fileId).incrementAndGet();
            baixar(tg, fileId, de, meta);
            return;
        }

        // Pouco pronto à frente: pede mais a partir do fim do que está pronto, a não
        // ser que um download ativo já vá além de meia janela à frente.
        long fimPronto = de + pronto;
        // More is asked only while the ready end still falls inside the requested range and less
        // than half a window is ready. With meta at 32 MB, that means under 16 MB ready.
        if (fimPronto <= ate && pronto < meta / 2) {
            JSONObject arq = tg.arquivo(fileId);
            JSONObject dados = arq == null ? null : arq.optJSONObject("local");
            boolean rodando = dados != null && dados.optBoolean("is_downloading_active");
            Long alvo = ALVO.get(fileId);
            // A new request is skipped when an active download's recorded target already reaches
            // past half a window ahead of the read point.
            if (!rodando || alvo == null || alvo < de + meta / 2) {
                baixar(tg, fileId, fimPronto, meta);
            }
        }
    }

    /** Content-Type pela extensão do nome; mp4 quando não reconhece. */
    private static String tipo(String caminho) {
        if (caminho.endsWith(".mkv")) return "video/x-matroska";
        if (caminho.endsWith(".avi")) return "video/x-msvideo";
        if (caminho.endsWith(".ts")) return "video/mp2t";
        if (caminho.endsWith(".webm")) return "video/webm";
        return "video/mp4";
    }

    private static String lerLinha(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') return sb.toString().trim();
            // Characters past 8192 in one line are dropped, and trim removes the trailing \r.
            if (sb.length() < 8192) sb.append((char) c);
        }
        // null only at end of stream with nothing read; an unterminated last line is still
        // returned.
        return sb.length() == 0 ? null : sb.toString();
    }
}
