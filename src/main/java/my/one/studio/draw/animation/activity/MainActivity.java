/*
 * Builds the start screen. It copies the ad flag from the default preferences into AdPolicy,
 * inflates the layout, fills a ViewPager with a flipbook page and a drawings page, and wires three
 * buttons. The static currentActivity is assigned at the very start of onCreate. The order of the
 * fragment list fixes the page indices that the buttons jump to.
 */
package my.one.studio.draw.animation.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.gallery.FlipbookFragment;
import app.gallery.FragmentsPagerAdapter;
import app.gallery.MyDrawingFragment;
import app.premium.AdPolicy;
import my.one.studio.draw.animation.R;

/**
 * The launcher: a pager with the flipbooks and the saved drawings, two buttons that switch the
 * page and one that opens a blank drawing.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The fragments build their dialogs and intents on it, so it is set before they are created.
     */
    public static Activity currentActivity;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every new instance overwrites this field, so it always refers to the most recently
        // created MainActivity, including one recreated after a configuration change.
        currentActivity = this;
        // The purchase screens write this key; ads stay on until a purchase was recorded.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is pushed to AdPolicy on every onCreate. It falls back to false, meaning ads
        // shown, when the key has never been written.
        AdPolicy.setAdsRemoved(prefs.getBoolean(getResources().getString(R.string.pref_remove_ads_key), false));

        setContentView(R.layout.activity_main);

        // The order here sets the page indices: FlipbookFragment is page 0 and MyDrawingFragment
        // is page 1. The button listeners below hard-code those two numbers, so reordering this
        // list swaps what the buttons open.
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new FlipbookFragment());
        fragments.add(new MyDrawingFragment());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentsPagerAdapter(getSupportFragmentManager(), this, fragments));

        Button flipbooksButton = findViewById(R.id.button_flipbooks);
        Button drawingsButton = findViewById(R.id.button_my_drawings);
        // All three views must exist in activity_main, or findViewById returns null and setting
        // the listener throws.
        Button newDrawingButton = findViewById(R.id.button_new_drawing);
        flipbooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        drawingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        newDrawingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No project extras: DrawActivity starts a blank canvas.
                Intent intent = new Intent(MainActivity.this, DrawActivity.class);
                intent.putExtra("resolution", 1);
                startActivity(intent);
            }
        });
    }
}
