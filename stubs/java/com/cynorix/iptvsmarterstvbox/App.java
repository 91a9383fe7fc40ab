// Stand-in for the host IPTV app's Application: its onCreate is where the host calls Boot.run.
package com.cynorix.iptvsmarterstvbox;

import android.app.Application;

import com.melnofen.Boot;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Boot.run(this);
    }
}
