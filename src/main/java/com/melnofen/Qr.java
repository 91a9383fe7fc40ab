/*
 * Encodes a UTF-8 string as a QR symbol matrix in byte mode with level M error correction, for
 * versions 1 to 10. The static entry point picks the smallest version whose data capacity fits the
 * bits. An instance then builds the bit stream, pads it to whole codewords, splits it into
 * Reed-Solomon blocks and interleaves them. The instance's two matrices are shared state: function
 * patterns are drawn first and marked fixed, so data placement and masking skip those cells. Each
 * of the eight masks is applied, scored and undone, and the lowest-scoring one is reapplied with
 * its format bits.
 */
package com.melnofen;

import java.nio.charset.Charset;

/**
 * Gerador de QR Code (versões 1 a 10, nível de correção M) sem dependência
 * externa.
 *
 * <p>Gera a matriz de módulos; renderizar em Bitmap fica na classe QrImagem.</p>
 */
final class Qr {

    /**
     * Error-correction level bits placed above the 3 mask bits in the format data; with 0 here the
     * 5-bit value equals the mask number.
     */
    private static final int FORMATO_M = 0;
    /** Palavras de correção de erro por bloco (nível M), índice = versão. */
    private static final int[] ECC_POR_BLOCO = {-1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    /**
     * Block count per version for level M; index 0 is a placeholder, as in the ECC table, so both
     * tables are indexed directly by version.
     */
    private static final int[] BLOCOS        = {-1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};

    private final int ver;
    /**
     * Side length in modules, 4 per version plus 17: 21 for version 1, 57 for version 10.
     */
    private final int tam;
    private final boolean[][] mod;   // módulos pretos
    /**
     * Set by definir; data placement and masking never touch a cell once it is marked here.
     */
    private final boolean[][] fixo;  // módulos reservados a padrões

    private Qr(int versao) {
        ver = versao;
        tam = versao * 4 + 17;
        mod = new boolean[tam][tam];
        fixo = new boolean[tam][tam];
    }

    /** Gera o QR para um texto UTF-8. A versão cresce sozinha conforme o tamanho. */
    static boolean[][] gerar(String texto) {
        byte[] dados = texto.getBytes(Charset.forName("UTF-8"));
        for (int versao = 1; versao <= 10; versao++) {
            int tamBits = versao <= 9 ? 8 : 16;          // bits do contador de caracteres
            // Mode indicator, count field and 8 bits per byte. Version 1 holds 16 data codewords
            // (128 bits), so 14 bytes need 124 bits and fit, while 15 bytes need 132 and move on
            // to version 2.
            int necessario = 4 + tamBits + dados.length * 8;
            if (necessario <= palavrasDados(versao) * 8) {
                return new Qr(versao).montar(dados, tamBits);
            }
        }
        throw new IllegalArgumentException("texto grande demais para o QR");
    }

    private boolean[][] montar(byte[] dados, int tamBits) {
        int capacidade = palavrasDados(ver) * 8;
        // Sized to the data capacity; positions never written stay 0, which later supplies the
        // zero bits that round up to a whole byte.
        int[] bits = new int[capacidade];
        int pos = 0;
        pos = escreverBits(bits, pos, 0b0100, 4);        // modo byte
        pos = escreverBits(bits, pos, dados.length, tamBits);
        for (byte b : dados) {
            pos = escreverBits(bits, pos, b & 0xFF, 8);
        }
        // terminador + preenchimento até o byte
        pos = escreverBits(bits, pos, 0, Math.min(4, capacidade - pos));
        // Rounds the written length up to a multiple of 8, e.g. 124 becomes 128; the extra bits
        // are already zero.
        int total = (pos + 7) / 8 * 8;
        byte[] palavras = new byte[capacidade / 8];
        for (int i = 0; i < total && i < capacidade; i++) {
            // Packs bits MSB-first: bit i goes to byte i/8 at bit position 7 - i%8.
            palavras[i >>> 3] |= bits[i] << (7 - (i & 7));
        }
        // Remaining codewords alternate 0xEC and 0x11, since 0xEC ^ 0xFD = 0x11 and 0x11 ^ 0xFD =
        // 0xEC.
        for (int i = total / 8, pad = 0xEC; i < palavras.length; i++, pad ^= 0xFD) {
            palavras[i] = (byte) pad;                    // palavras de preenchimento
        }

        // Patterns must come before the data so their cells are already fixed and skipped by
        // desenharDados.
        desenharPadroes();
        desenharDados(eccIntercalar(palavras));

        // escolhe a máscara com menor penalidade
        long melhorPenal = Long.MAX_VALUE;
        int melhor = 0;
        for (int m = 0; m < 8; m++) {
            aplicarMascara(m);
            // Format bits depend on the mask and live in fixed cells, which the mask leaves alone,
            // so they are redrawn for each candidate before scoring.
            desenharFormato(m);
            long p = penalidade();
            // Only a strictly smaller score replaces the best, so ties keep the lower mask number.
            if (p < melhorPenal) {
                melhorPenal = p;
                melhor = m;
            }
            aplicarMascara(m);                           // desfaz (XOR)
        }
        // After the loop the data is unmasked again, so the winner is applied once more and its
        // format bits overwrite the last candidate's.
        aplicarMascara(melhor);
        desenharFormato(melhor);
        return mod;
    }

    /**
     * Writes the n low bits of val MSB-first starting at pos and returns the next free position;
     * the caller must leave room for n entries, and n = 0 writes nothing.
     */
    private static int escreverBits(int[] v, int pos, int val, int n) {
        for (int i = n - 1; i >= 0; i--, pos++) {
            v[pos] = (val >>> i) & 1;
        }
        return pos;
    }

    // --- desenho dos padrões fixos -----------------------------------------

    private void definir(int x, int y, boolean preto) {
        // Indexed [row][column], i.e. [y][x]; every pattern cell passes through here, so it is
        // also marked fixed.
        mod[y][x] = preto;
        fixo[y][x] = true;
    }

    private void desenharPadroes() {
        // temporizadores (linhas/colunas alternando)
        for (int i = 0; i < tam; i++) {
            // Row and column 6 get alternating cells, dark at even indices; the finder patterns
            // drawn next overwrite the parts near the corners.
            definir(6, i, i % 2 == 0);
            definir(i, 6, i % 2 == 0);
        }
        // localizadores (3 cantos)
        desenharLocalizador(3, 3);
        desenharLocalizador(tam - 4, 3);
        desenharLocalizador(3, tam - 4);
        // padrões de alinhamento
        int[] pos = posicoesAlinhamento();
        // For version 1 the array is empty, n is -1 and no alignment pattern is drawn.
        int n = pos.length - 1;
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= n; j++) {
                if (i == 0 && j == 0 || i == 0 && j == n || i == n && j == 0) {
                    continue;  // sobrepõe um localizador
                }
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        // 5x5 pattern centred on (pos[i], pos[j]): the ring at Chebyshev distance
                        // 1 is light, the centre and the outer ring are dark.
                        definir(pos[i] + dx, pos[j] + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                    }
                }
            }
        }
        // Placeholder format bits, drawn only to reserve those cells as fixed; montar rewrites
        // them for each mask.
        desenharFormato(0);
        // versões >= 7 têm dois blocos 3x6 com o código da versão (BCH 18,6)
        if (ver >= 7) {
            int rem = ver;
            for (int i = 0; i < 12; i++) {
                // Polynomial division by shifting: when bit 11 is set it moves into bit 12 and the
                // XOR with the generator clears it, leaving a 12-bit remainder after 12 steps.
                rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
            }
            // 18-bit value: 6 version bits above the 12 remainder bits.
            int val = (ver << 12) | rem;
            for (int i = 0; i < 18; i++) {
                boolean bit = ((val >>> i) & 1) != 0;
                // Bit i goes to column tam-11+i%3 and row i/3, a 6-row by 3-column block at the
                // top right; the transposed call fills the mirrored block at the bottom left.
                int a = tam - 11 + i % 3, b = i / 3;
                definir(a, b, bit);
                definir(b, a, bit);
            }
        }
    }

    private void desenharLocalizador(int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                // Chebyshev distance from the centre: 0 and 1 form the dark 3x3 core, 3 the dark
                // border, and 2 and 4 the light rings, 4 being the separator.
                int dist = Math.max(Math.abs(dx), Math.abs(dy));
                int x = cx + dx, y = cy + dy;
                // The 9x9 area sticks out past the symbol edges, so out-of-range cells are
                // dropped.
                if (x >= 0 && x < tam && y >= 0 && y < tam) {
                    definir(x, y, dist != 2 && dist != 4);
                }
            }
        }
    }

    private int[] posicoesAlinhamento() {
        if (ver == 1) {
            return new int[0];
        }
        int intervalos = ver / 7 + 1;
        // One interval per 7 versions plus one. Version 2 gives 1 interval and a step of
        // (8+4+1)/2*2 = 12; version 7 gives 2 intervals and a step of (28+6+1)/4*2 = 16.
        int passo = (ver * 4 + (intervalos + 1) * 2 + 1) / (2 * intervalos) * 2;
        int[] res = new int[intervalos + 1];
        int p = tam - 7;
        // Fills coordinates from the far side inward starting at tam-7: version 2 (tam 25) yields
        // {6, 18}, version 7 (tam 45) yields {6, 22, 38}.
        for (int i = res.length - 1; i >= 1; i--, p -= passo) {
            res[i] = p;
        }
        res[0] = 6;
        return res;
    }

    private void desenharFormato(int mascara) {
        // BCH(15,5) dos dados de formato + máscara XOR fixa
        int dados = (FORMATO_M << 3) | mascara;
        int rem = dados;
        for (int i = 0; i < 10; i++) {
            // Same shift-and-reduce division as the version code, here yielding a 10-bit remainder
            // that is appended below the 5 data bits.
            rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        }
        int bits = ((dados << 10) | rem) ^ 0x5412;

        // First copy, around the top-left finder: column 8 at rows 0-5, skipping row 6 (timing),
        // then (8,7), (8,8), (7,8), and row 8 from x=5 down to 0.
        for (int i = 0; i <= 5; i++) definir(8, i, bit(bits, i));
        definir(8, 7, bit(bits, 6));
        definir(8, 8, bit(bits, 7));
        definir(7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) definir(14 - i, 8, bit(bits, i));
        // Second copy, split between the other two finders: bits 0-7 along row 8 leftward from the
        // right edge, and bits 8-14 down column 8 in the last 7 rows.
        for (int i = 0; i < 8; i++) definir(tam - 1 - i, 8, bit(bits, i));
        for (int i = 8; i < 15; i++) definir(8, tam - 15 + i, bit(bits, i));
        definir(8, tam - 8, true);  // módulo fixo
    }

    // --- correção de erro (Reed-Solomon) e intercalação --------------------

    private byte[] eccIntercalar(byte[] dados) {
        final int numBlocos = BLOCOS[ver];
        final int eccPorBloco = ECC_POR_BLOCO[ver];
        // Integer division drops leftover bits; those cells are never written and stay light until
        // masking.
        final int totalPalavras = modulosTotais(ver) / 8;
        // Uneven totals give the first blocosCurtos blocks one data codeword less. Version 9 has
        // 292 codewords in 5 blocks; 292%5 = 2, so there are 3 short blocks with 36 data codewords
        // and 2 long ones with 37, each with 22 ECC.
        final int blocosCurtos = numBlocos - totalPalavras % numBlocos;
        final int tamMedio = totalPalavras / numBlocos;

        byte[] gerador = gerador(eccPorBloco);
        byte[][] blocos = new byte[numBlocos][];
        int k = 0;
        for (int i = 0; i < numBlocos; i++) {
            int tamDados = tamMedio - eccPorBloco + (i < blocosCurtos ? 0 : 1);
            byte[] bloco = new byte[tamDados];
            System.arraycopy(dados, k, bloco, 0, tamDados);
            k += tamDados;
            byte[] ecc = restoDivisao(bloco, gerador);
            // Every block is stored at the long length; in a short block the slot right after its
            // data stays zero, and ECC sits at the end.
            byte[] comEcc = new byte[tamMedio + 1];
            System.arraycopy(bloco, 0, comEcc, 0, tamDados);
            System.arraycopy(ecc, 0, comEcc, comEcc.length - eccPorBloco, eccPorBloco);
            blocos[i] = comEcc;
        }
        // intercala os blocos
        byte[] resultado = new byte[totalPalavras];
        int pos = 0;
        for (int i = 0; i < tamMedio + 1; i++) {
            for (int j = 0; j < numBlocos; j++) {
                // Reads column by column across the blocks, skipping the empty slot of short
                // blocks so only real codewords are emitted.
                if (i != tamMedio - eccPorBloco || j >= blocosCurtos) {
                    resultado[pos++] = blocos[j][i];
                }
            }
        }
        return resultado;
    }

    /** coeficientes do polinômio gerador Reed-Solomon do grau dado (em GF(256)). */
    private static byte[] gerador(int grau) {
        byte[] poli = new byte[grau];
        // Coefficients are kept highest degree first with the leading 1 left implicit; the
        // starting [0,...,0,1] stands for the constant 1.
        poli[grau - 1] = 1;
        int raiz = 1;
        for (int i = 0; i < grau; i++) {
            for (int j = 0; j < grau; j++) {
                // Multiplies the polynomial by (x - raiz) in place: each coefficient becomes
                // itself times raiz, XOR the next lower-degree coefficient, which is not yet
                // updated.
                poli[j] = (byte) multiplicarGF(poli[j] & 0xFF, raiz);
                if (j + 1 < grau) {
                    poli[j] ^= poli[j + 1];
                }
            }
            // Roots are successive powers of 2 in GF(256): 1, 2, 4, 8 and so on.
            raiz = multiplicarGF(raiz, 0x02);
        }
        return poli;
    }

    /** Resto da divisão polinomial (base dos code words ECC). */
    private static byte[] restoDivisao(byte[] bloco, byte[] gerador) {
        byte[] resto = new byte[gerador.length];
        for (byte b : bloco) {
            // Long division one byte at a time: the incoming byte XOR the top remainder term gives
            // the multiple of the generator to subtract after the remainder shifts up one place.
            int fator = (b ^ resto[0]) & 0xFF;
            System.arraycopy(resto, 1, resto, 0, resto.length - 1);
            resto[resto.length - 1] = 0;
            for (int i = 0; i < resto.length; i++) {
                resto[i] ^= multiplicarGF(gerador[i] & 0xFF, fator);
            }
        }
        return resto;
    }

    // --- desenho dos dados, máscaras e penalidade --------------------------

    private void desenharDados(byte[] tudo) {
        int idx = 0;
        // Walks column pairs right to left. After the pair at columns 8-7, 6 is the timing column,
        // so canal jumps to 5 and the pairs continue as 5-4, 3-2 and 1-0.
        for (int canal = tam - 1; canal >= 1; canal -= 2) {
            if (canal == 6) {
                canal = 5;  // pula a coluna do temporizador
            }
            for (int vert = 0; vert < tam; vert++) {
                for (int giro = 0; giro < 2; giro++) {
                    int x = canal - giro;
                    // Direction alternates per pair. The rightmost pair runs bottom to top,
                    // because canal+1 = tam = 4v+17 has bit 1 clear.
                    int y = ((canal + 1) & 2) == 0 ? tam - 1 - vert : vert;
                    // Fixed cells are skipped without consuming a bit; once all codeword bits are
                    // placed, the remaining free cells stay light.
                    if (!fixo[y][x] && idx < tudo.length * 8) {
                        mod[y][x] = bit(tudo[idx >>> 3], 7 - (idx & 7));
                        idx++;
                    }
                }
            }
        }
    }

    /**
     * XOR with the mask pattern, so calling it twice with the same number restores the matrix;
     * fixed cells are untouched.
     */
    private void aplicarMascara(int mascara) {
        for (int y = 0; y < tam; y++) {
            for (int x = 0; x < tam; x++) {
                if (fixo[y][x]) {
                    continue;
                }
                boolean inverte;
                switch (mascara) {
                    case 0: inverte = (x + y) % 2 == 0; break;
                    case 1: inverte = y % 2 == 0; break;
                    case 2: inverte = x % 3 == 0; break;
                    case 3: inverte = (x + y) % 3 == 0; break;
                    case 4: inverte = (x / 3 + y / 2) % 2 == 0; break;
                    case 5: inverte = x * y % 2 + x * y % 3 == 0; break;
                    case 6: inverte = (x * y % 2 + x * y % 3) % 2 == 0; break;
                    // Mask 7 and any other value fall through to this pattern.
                    default: inverte = ((x + y) % 2 + x * y % 3) % 2 == 0; break;
                }
                mod[y][x] ^= inverte;
            }
        }
    }

    private long penalidade() {
        long p = 0;
        // Row y and column y are scanned in the same pass: mod[y][x] along the row and mod[x][y]
        // down the column.
        for (int y = 0; y < tam; y++) {  // regra 1: sequências de 5+ na mesma cor
            int corH = 1, corV = 1;
            for (int x = 1; x < tam; x++) {
                if (mod[y][x] == mod[y][x - 1]) {
                    corH++;
                } else {
                    // A run of length n >= 5 adds n-2: 3 for five in a row, and one more per extra
                    // cell.
                    if (corH >= 5) p += corH - 2;
                    corH = 1;
                }
                if (mod[x][y] == mod[x - 1][y]) {
                    corV++;
                } else {
                    if (corV >= 5) p += corV - 2;
                    corV = 1;
                }
            }
            // Runs that reach the last cell never hit the else branch, so they are counted here.
            if (corH >= 5) p += corH - 2;
            if (corV >= 5) p += corV - 2;
        }
        int escuros = 0;
        for (int y = 0; y < tam; y++) {  // regra 2: blocos 2x2
            for (int x = 0; x < tam; x++) {
                if (mod[y][x]) {
                    escuros++;
                }
                if (x > 0 && y > 0 && mod[y][x] == mod[y][x - 1]
                        && mod[y][x] == mod[y - 1][x] && mod[y][x] == mod[y - 1][x - 1]) {
                    // Each 2x2 square of one colour adds 3; overlapping squares are counted
                    // separately.
                    p += 3;
                }
            }
        }
        // Dark-ratio term: ceil(|20*dark - 10*total| / total), one step per 5% the dark share sits
        // from 50%. For 441 cells, 220 dark gives 1 and 264 dark gives ceil(870/441) = 2, scored
        // as 10 and 20.
        long total = (long) tam * tam, k = (Math.abs(escuros * 20L - total * 10L) + total - 1) / total;
        return p + k * 10;
    }

    // --- auxiliares --------------------------------------------------------

    private static boolean bit(int v, int i) {
        return ((v >>> i) & 1) != 0;
    }

    /** multiplicação em GF(2^8) com polinômio 0x11D, sem tabelas. */
    private static int multiplicarGF(int x, int y) {
        int z = 0;
        for (int i = 7; i >= 0; i--) {
            // Horner form over the bits of y from the top. z is doubled and reduced with 0x11D
            // when its bit 7 was set, then x is added if the current bit of y is 1. Inputs must be
            // 0-255; the result stays in that range.
            z = (z >>> 7) * 0x11D ^ (z << 1) ^ (((y >>> i) & 1) * x);
        }
        return z;
    }

    private static int modulosTotais(int versao) {
        // Counts the modules left for codewords, in bits, after the function patterns; version 1
        // gives (16+128)*1+64 = 208, i.e. 26 codewords.
        int base = (16 * versao + 128) * versao + 64;
        if (versao >= 2) {
            // Alignment-pattern correction based on positions per side (ver/7+2); for version 2 it
            // removes (25*2-10)*2-55 = 25.
            base -= (25 * (versao / 7 + 2) - 10) * (versao / 7 + 2) - 55;
            if (versao >= 7) {
                // Version code blocks, 2 x 18 cells.
                base -= 36;
            }
        }
        return base;
    }

    private static int palavrasDados(int versao) {
        // Total codewords less the ECC of all blocks; version 1 gives 26 - 10*1 = 16.
        return modulosTotais(versao) / 8 - ECC_POR_BLOCO[versao] * BLOCOS[versao];
    }
}
