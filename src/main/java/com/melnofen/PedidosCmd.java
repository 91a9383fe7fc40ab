package com.melnofen;

import android.content.Context;

/**
 * Chave remota da pasta PEDIDOS: o painel a liga e desliga pelo "pedidos" do
 * objeto "telegram" (sem a chave, a pasta fica ligada). Quando o valor muda,
 * o estado novo é aplicado às telas e ao player.
 */
final class PedidosCmd {

    private static volatile Boolean ultima;

    private PedidosCmd() {}

    static boolean ligada(Context ctx) {
        boolean ligada = Tg.config(ctx).optBoolean("pedidos", true);
        Boolean antes = ultima;
        ultima = ligada;
        if (antes != null && antes != ligada) TgPasta.aplicarEstado();
        return ligada;
    }
}
