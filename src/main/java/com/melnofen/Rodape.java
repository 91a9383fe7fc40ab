package com.melnofen;

import android.app.Activity;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * Deixa APENAS a linha "loggedin_user" visível entre as irmãs, com o nome do
 * servidor atual. Se essa linha não existir na tela, não faz nada.
 */
public class Rodape {

    static final String PREFIXO = "Servidor: ";

    /** Mostra o rodapé (apenas se a linha existir e o servidor tiver nome). */
    static void show(Activity act) {
        try {
            Resources r = act.getResources();
            // Looked up by name, so a layout without this id makes the method do nothing.
            int id = r.getIdentifier("loggedin_user", "id", act.getPackageName());
            View tv = id == 0 ? null : act.findViewById(id);
            if (!(tv instanceof TextView)) return;
            TextView rodape = (TextView) tv;

            String dns = Panel.currentDns(act);
            // With no server address or no name, the screen is left exactly as it was.
            if (dns.length() == 0) return;

            String nome = Panel.serverName(act, dns);
            // Falls back to a second name lookup when the first gives an empty name.
            if (nome.length() == 0) nome = Panel.userServerName(act, "", dns);
            if (nome.length() == 0) return;

            // esconde as outras linhas do mesmo pai, deixando só o rodapé
            ViewParent parent = rodape.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup grupo = (ViewGroup) parent;
                for (int i = 0; i < grupo.getChildCount(); i++) {
                    View irmao = grupo.getChildAt(i);
                    if (irmao != rodape) {
                        // Siblings are only hidden, never shown again here.
                        irmao.setVisibility(View.GONE);
                    }
                }
            }
            SpannableString ss = new SpannableString(PREFIXO + nome);
            // Only the name is enlarged (2x); the prefix keeps the normal text size.
            ss.setSpan(new RelativeSizeSpan(2f), PREFIXO.length(), ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A single line keeps the enlarged name from wrapping the footer.
            rodape.setSingleLine(true);
            rodape.setText(ss);
        } catch (Throwable ignored) {
            /* não quebra a tela se algo falhar */
        }
    }
}
