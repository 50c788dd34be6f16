/*
 * Application subclass that installs MultiDex as soon as the base context is attached, before
 * onCreate runs, and otherwise keeps the default startup.
 */
package my.one.studio.draw.animation.app;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class AppController extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
       MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }



}
