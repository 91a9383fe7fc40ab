package com.melnofen;

import android.content.Context;

import core.shared.app.model.storage.PreferenceStore;

/**
 * Login por lista M3U: o usuario entrou com uma playlist, nao pela API do servidor.
 * Nesse modo a troca de DNS, o InicioDns, o DnsCarga e a atualizacao automatica ficam parados.
 */
final class LoginM3u {

    private LoginM3u() {}

    static boolean ativo(Context ctx) {
        try {
            return "m3u".equals(PreferenceStore.getPlaylistType(ctx));
        } catch (Throwable t) {
            return false;
        }
    }
}
