/*
 * Runs each feature's install on the Application once, in this fixed order. Features registering
 * lifecycle callbacks receive events in this same order.
 */
package com.melnofen;

import android.app.Application;

/**
 * Ponto unico de entrada: instala todos os recursos, nesta ordem.
 */
public final class Boot {
    public static void run(Application app) {
        OldTv.install(app);
        CrashLog.install(app);
        Panel.install(app);
        Updater.install(app);
        NetMonitor.install(app);
        VodCache.install(app);
        InicioDns.install(app);
        LoginFoco.install(app);
        TgPasta.install(app);
        AutoAtualizar.install(app);
        Dns11.install(app);
        LoginSecundario.install(app);
        PerfilFixo.install(app);
        DnsFailover.install(app);
    }
}
