package com.cynorix.priv8cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Aviso de vencimento do plano usando AlertDialog puro.
 *
 * Le a chave "expDate" (timestamp Unix em segundos) do SharedPreferences
 * "loginPrefs". Vazio, invalido ou 0 = sem aviso.
 *
 * So mostra o aviso quando faltam 3 dias ou menos, ou quando ja venceu.
 */
public class PlanExpiryChecker {

    static final long DIA = 24L * 60L * 60L * 1000L;

    // Janela de aviso: 3 dias antes do vencimento
    static final long AVISAR_ANTES = 3 * DIA;

    public static void show(final Activity context) {
        if (context == null) return;

        SharedPreferences sp = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        String expRaw = sp.getString("expDate", "");
        if (expRaw == null) expRaw = "";
        expRaw = expRaw.trim();

        // Vitalicio (null/vazio/0) -> nunca avisa
        long expEpochMs;
        try {
            if (expRaw.isEmpty()) return;
            // expDate is in seconds, so multiplying by 1000 gives milliseconds to compare with
            // currentTimeMillis. For example, 1700000000 becomes 1700000000000. Negative values
            // also count as no expiry.
            expEpochMs = Long.parseLong(expRaw) * 1000L;
            if (expEpochMs <= 0) return; // 0 = vitalicio
        } catch (NumberFormatException e) {
            return;
        }

        long agora = System.currentTimeMillis();
        long faltamMs = expEpochMs - agora;

        String msg;
        if (faltamMs <= 0) {
            msg = "Seu plano venceu, fale com o seu fornecedor!";
        } else if (faltamMs < DIA) {
            msg = "Seu plano vence hoje! Fale com seu fornecedor!";
        } else if (faltamMs <= AVISAR_ANTES) {
            // Integer division rounds down, so 2.5 days left shows 2. This branch only sees 1 to 3
            // days, so it prints 1, 2 or 3.
            long dias = faltamMs / DIA;
            msg = "Faltam " + dias + " dia(s) para o vencimento do seu plano.\n\n"
                    + "Renove para continuar utilizando o aplicativo.";
        } else {
            return; // vencimento longe: nao incomoda
        }

        // The dialog cannot be dismissed by back or outside touch, only by OK.
        new AlertDialog.Builder(context)
                .setTitle("Aviso de Vencimento")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }
}
