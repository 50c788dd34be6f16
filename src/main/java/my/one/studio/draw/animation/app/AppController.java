package my.one.studio.draw.animation.app;

import android.app.Application;
import android.content.Context;

import f0.a_2;

public class AppController extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
       a_2.k(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }



}
