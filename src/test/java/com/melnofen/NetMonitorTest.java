/*
 * Checks NetMonitor's speed label, which is the last child of the player's decor view. The label
 * is recomputed every simulated second from the change in TrafficStats received bytes.
 */
package com.melnofen;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class NetMonitorTest {
    @Test
    public void velocidadeNoPlayerACadaSegundo() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(1000);
        NetMonitor.install(RuntimeEnvironment.getApplication());
        HoneyPlayer a = Tocador.abrir("video.mp4").get();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        TextView rotulo = (TextView) decor.getChildAt(decor.getChildCount() - 1);
        // No time has passed since the first reading, so the label starts at 0 KB/s.
        assertEquals("\u2193 0 KB/s", rotulo.getText().toString());

        // A rise of 2 × 1024 × 1024 bytes over one second is shown as MB with one decimal, 2.0.
        ShadowTrafficStats.setTotalRxBytes(1000 + 2 * 1024 * 1024);
        Tocador.passar(1000);
        assertEquals("\u2193 2.0 MB/s", rotulo.getText().toString());
        // Only the 300 × 1024 bytes added since the last tick count, shown as whole KB without a
        // decimal.
        ShadowTrafficStats.setTotalRxBytes(1000 + 2 * 1024 * 1024 + 300 * 1024);
        Tocador.passar(1000);
        assertEquals("\u2193 300 KB/s", rotulo.getText().toString());
    }
}
