package com.melnofen;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuracao embutida dos servidores: lida do arquivo res/raw/priv8_dns.json que vai com o app
 * ("dns_lista", "servidores" {dns, nome}, "dns", "painel" {url, chave}, "config", "telegram").
 * Quando o painel (PainelDns) tem uma lista ativa, ela entra no lugar da embutida ou soma a ela,
 * como o modo do painel diz.
 */
final class DnsSecreto {

    private DnsSecreto() {}

    /** Um objeto novo a cada chamada, nunca nulo. */
    static JSONObject json(Context ctx) {
        JSONObject j;
        try {
            j = new JSONObject(arquivo(ctx));
        } catch (Throwable t) {
            j = new JSONObject();
        }
        try {
            JSONObject painel = j.optJSONObject("painel");
            if (painel != null) {
                JSONArray embutida = j.optJSONArray("dns_lista");
                JSONArray outros = new JSONArray();
                for (int i = 0; embutida != null && i < embutida.length(); i++)
                    outros.put(new JSONObject().put("d", embutida.optString(i)));
                JSONArray lista = PainelDns.lista(ctx, painel.optString("chave"), ctx.getPackageName(), outros);
                if (lista != outros) {
                    JSONArray dns = new JSONArray();
                    for (int i = 0; i < lista.length(); i++) {
                        String d = lista.optJSONObject(i) == null ? "" : lista.optJSONObject(i).optString("d", "").trim();
                        if (!d.isEmpty()) dns.put(d);
                    }
                    j.put("dns_lista", dns);
                    if (dns.length() > 0) j.put("dns", dns.optString(0));
                }
            }
        } catch (Throwable ignored) { }
        return j;
    }

    /** Liga a consulta do painel; quando a lista dele muda, as rotas sao escolhidas de novo. */
    static void iniciarPainel(final Context ctx) {
        JSONObject painel = json(ctx).optJSONObject("painel");
        if (painel == null) return;
        final Context app = ctx.getApplicationContext();
        PainelDns.iniciar(app, painel.optString("url"), painel.optString("chave"), app.getPackageName(),
                new Runnable() { public void run() { DnsFailover.recarregar(app); } });
    }

    private static String arquivo(Context ctx) throws Exception {
        int id = ctx.getResources().getIdentifier("priv8_dns", "raw", ctx.getPackageName());
        try (InputStream in = ctx.getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
