package com.melnofen;

import android.app.Activity;
import android.content.Intent;

public final class TgPainel {

    /** Abre a tela de um item Filme ou Serie. Não faz nada para outros tipos. */
    static void abrir(Activity act, Object item) {
        // For a type other than Serie or Filme the method returns before the Intent is used, so
        // nothing starts.
        Intent it = new Intent(act, TelegramActivity.class);
        if (item instanceof TgFilmes.Serie) {
            it.putExtra("priv8_tg_tipo", "series");
            it.putExtra("priv8_tg_serie", ((TgFilmes.Serie) item).chave);
        } else if (item instanceof TgFilmes.Filme) {
            TgFilmes.Filme ep = (TgFilmes.Filme) item;
            if (ep.ehEpisodio()) {
                // episódio abre a série dele
                it.putExtra("priv8_tg_tipo", "series");
                // An episode opens its series, keyed by the first element of chave(titulo). The
                // episode uid is passed along to identify it.
                it.putExtra("priv8_tg_serie", TgFilmes.chave(ep.titulo)[0]);
                it.putExtra("priv8_tg_ep", ep.uid);
            } else {
                it.putExtra("priv8_tg_tipo", "filmes");
                // Movies are identified by their "chat:msg" key.
                it.putExtra("priv8_tg_filme", ep.chat + ":" + ep.msg);
            }
        } else return;
        act.startActivity(it);
    }
}
