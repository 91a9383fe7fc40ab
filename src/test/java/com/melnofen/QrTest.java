/*
 * Plain JUnit tests without Robolectric for Qr.gerar: matrices for a login link and for a
 * 213-character string must decode back to the same text, and 214 characters must be refused.
 */
package com.melnofen;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.junit.Test;

public class QrTest {
    private static String ler(boolean[][] m) throws Exception {
        // Draws each module as 4×4 pixels inside a 4-module quiet zone; a 21-module matrix gives a
        // side of (21 + 8) × 4 = 116 pixels.
        int esc = 4, borda = 4, lado = (m.length + 2 * borda) * esc;
        int[] px = new int[lado * lado];
        java.util.Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 0; y < m.length; y++)
            for (int x = 0; x < m.length; x++)
                if (m[y][x])
                    for (int dy = 0; dy < esc; dy++)
                        for (int dx = 0; dx < esc; dx++)
                            px[((y + borda) * esc + dy) * lado + (x + borda) * esc + dx] = 0xFF000000;
        // PURE_BARCODE tells the reader the image holds only an unrotated code, which matches how
        // ler draws it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(lado, lado, px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void loginLinkReadsBack() throws Exception {
        String link = "tg://login?token=AQKz9c1lZ2V0X3Rva2VuX2Zvcl90ZXN0aW5nX3FyX2xvZ2lu";
        assertEquals(link, ler(Qr.gerar(link)));
        // 213 is the longest input expected to fit; the next test checks that 214 is refused.
        String longo = "x".repeat(213);
        assertEquals(longo, ler(Qr.gerar(longo)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void tooLongIsRefused() {
        Qr.gerar("x".repeat(214));
    }
}
