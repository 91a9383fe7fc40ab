/*
 * Robolectric tests for Girar, which adds a button after the crop control in the player's bar.
 * With the "TV" screen type, the button rotates the video view in 90-degree steps and a two-finger
 * pinch scales it. With "Mobile", the button toggles the activity's requested orientation between
 * portrait and landscape. abrir stores the screen type, installs Girar, opens the player and lets
 * background and main-thread work settle. pincar and toque build the multi-touch gesture by hand.
 */
package com.melnofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;
import com.cynorix.priv8cast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GirarTest {

    private static HoneyPlayer abrir(String tela) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The screen type is stored before install and before the player opens.
        app.getSharedPreferences("auto_start", 0).edit().putString("pref.screen_type", tela).commit();
        Girar.install(app);
        HoneyPlayer a = Tocador.abrir("video.mp4").get();
        // a busca da categoria (Reels) volta ao main: espera antes de girar
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to 5 s for each live thread named priv8-reels.
            if ("priv8-reels".equals(t.getName())) t.join(5000);
        }
        // Drains the main looper so that work posted back by that thread runs before the test
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static View botao(HoneyPlayer a) {
        View crop = a.findViewById(R.id.ll_crop);
        ViewGroup barra = (ViewGroup) crop.getParent();
        // The button is taken as the sibling just after ll_crop in the same parent; its tag "5"
        // confirms the right view was found.
        View botao = barra.getChildAt(barra.indexOfChild(crop) + 1);
        assertEquals("5", botao.getTag());
        return botao;
    }

    @Test
    public void naTvGiraOVideoEAPincaAmplia() throws Exception {
        HoneyPlayer a = abrir("TV");
        View botao = botao(a);
        View textura = a.mVideoView.S;
        botao.performClick();
        // Rotation adds 90 per click, so the first click gives 90 and the second gives 180.
        assertEquals(90f, textura.getRotation(), 0f);
        botao.performClick();
        assertEquals(180f, textura.getRotation(), 0f);

        // The fingers start 60 px on each side of the centre and end at 120 px, doubling the span
        // from 120 to 240 px; the assertion needs only a scale above 1.2.
        pincar(a.mVideoView, 60, 120);
        assertTrue(textura.getScaleX() > 1.2f);
    }

    @Test
    public void noCelularAlternaEmPeEDeitada() throws Exception {
        HoneyPlayer a = abrir("Mobile");
        View botao = botao(a);
        botao.performClick();
        // The first click requests sensor portrait and the second returns to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        botao.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }

    /** Dois dedos afastando-se na horizontal, de `de` a `para` px do centro. */
    private static void pincar(View v, float de, float para) {
        // Every event shares downTime t0; each eventTime steps forward from it.
        long t0 = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(toque(t0, t0, MotionEvent.ACTION_DOWN, 1, de));
        // POINTER_DOWN with pointer index 1 shifted into the action bits marks the second finger
        // touching down while the first is still held.
        v.dispatchTouchEvent(toque(t0, t0, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, de));
        for (int i = 1; i <= 6; i++) {
            // Six moves 20 ms apart interpolate the distance linearly; for 60 to 120, step 3 puts
            // each finger at 90 px from the centre.
            v.dispatchTouchEvent(toque(t0, t0 + 20 * i, MotionEvent.ACTION_MOVE, 2, de + (para - de) * i / 6));
        }
        // The second finger lifts at 140 ms, then ACTION_UP ends the gesture with one pointer.
        v.dispatchTouchEvent(toque(t0, t0 + 140, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, para));
        v.dispatchTouchEvent(toque(t0, t0 + 140, MotionEvent.ACTION_UP, 1, para));
    }

    private static MotionEvent toque(long inicio, long t, int acao, int dedos, float distancia) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[dedos];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[dedos];
        for (int i = 0; i < dedos; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            // Pointers sit symmetrically about x = 160 at y = 200: index 0 at 160 minus the
            // distance and index 1 at 160 plus it. For example, a distance of 60 places them at
            // 100 and 220.
            pc[i].x = 160 + (i == 0 ? -distancia : distancia);
            pc[i].y = 200;
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        // The remaining arguments are meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, the touchscreen source and flags 0.
        return MotionEvent.obtain(inicio, t, acao, dedos, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
