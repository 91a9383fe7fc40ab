package com.cynorix.iptvsmarterstvbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import servidores.Iptv;
import servidores.Painel;

import com.cynorix.iptvsmarterstvbox.view.activity.LoginActivity;
import com.melnofen.Rede;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (its host here): the manifest's Application, then the launcher
 * screen and the screens it opens, logging in with the stand-in IPTV server's account demo/demo on
 * the app's route (iptv.test:8080); a few seconds while the dashboard loads the lists; a PNG of the last
 * screen and the log in target/start/. The panel stand-in runs before the app starts, at the address and with
 * the key of res/raw/priv8_dns.json: a banner and a sealed route list. An example, not a test: run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static Painel painel;

    @BeforeClass
    public static void painel() throws Exception {
        painel = Rede.painelDoApp(new JSONObject().put("letreiro", new JSONObject().put("ativo", true).put("id", "1")
                .put("mensagem", "Aviso do painel: novos canais esta semana")))
                .lista(com.cynorix.priv8cast.R.class.getPackage().getName(), true, "substituir", "http://iptv.test:8080");
    }

    @AfterClass
    public static void fechar() {
        painel.close();
    }

    @Test
    public void start() throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(dir, "log.txt")), true);
        Iptv servidor = new Iptv("iptv.test", 8080).conta("demo", "demo")
                .categoria("live", "1", "Notícias").canal("10", "Canal 10", "1")
                .categoria("vod", "2", "Ação").categoria("series", "3", "Drama").serie("30", "Série", "3");
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                .setup().get();
        for (int n = 0; n < 5; n++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) next = shadowOf(a).getNextStartedActivity();
            if (next == null && a instanceof LoginActivity) {
                LoginActivity l = (LoginActivity) a;
                l.usuario.setText("demo");
                l.senha.setText("demo");
                l.servidor.setText("http://iptv.test:8080");
                l.entrar();
                for (int t = 0; t < 100 && next == null; t++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                    next = shadowOf(a).getNextStartedActivity();
                }
            }
            if (next == null) break;
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        for (int t = 0; t < 60; t++) {   // the dashboard loads the lists in a thread: 6 s real, 3 s of looper
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        servidor.close();
        System.out.println("start: " + a.getClass().getName() + " -> target/start/screen.png");
    }
}
