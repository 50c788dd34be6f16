/*
 * Builds a grid of entries read from the bundled asset flipbook_main.json and, on a tap, opens the
 * drawing screen for the tapped entry, showing an interstitial first when one is loaded and ads
 * are not turned off. onCreateView inflates the view, may start an ad request, wires the adapter
 * to the items list and the touch listener, and only then fills the list through loadItems. The
 * tapped index is kept in the position field, so whichever path opens DrawActivity, at once or
 * after the ad, sends the same entry. interstitialAd and failedLoads are shared between the tap
 * handler and the ad callbacks.
 */
package app.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.model.GalleryItem;
import app.premium.AdPolicy;
import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;
import my.one.studio.draw.animation.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookFragment extends Fragment {
    private ArrayList<GalleryItem> items;
    RecyclerView recyclerView;
    View rootView;
    int position;
    private GalleryAdapter adapter;
    private g3.a_2 interstitialAd;
    private int failedLoads;

    /**
     * Reads the "all" array of the top-level object. Each element needs a "url" object with a
     * "large" string, plus "timestamp" and "name". A missing key throws JSONException, which ends
     * the loop, so the entries parsed before it stay in items. When readAssetJson returns null,
     * nothing is added. items must already exist, which onCreateView ensures.
     */
    private void loadItems() {
        JSONArray jsonArray;
        try {
            if (readAssetJson() != null) {
                jsonArray = new JSONObject(readAssetJson()).getJSONArray("all");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    GalleryItem item = new GalleryItem();
                    item.setLargeUrl(object.getJSONObject("url").getString("large"));
                    item.setTimestamp(object.getString("timestamp"));
                    item.setName(object.getString("name"));
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A load failure requests again at once, while the fragment is attached and for at most three
     * failures in a row.
     */
    public void loadInterstitialAd() {
        v2.e_2 adRequest = new v2.e_2.a_2().c();
        g3.a_2.b(requireContext(),"YOUR_AD_UNIT_ID_FLIPBOOK", adRequest,
                new g3.b_2() {
                    @Override
                    public void a(v2.l_2 loadAdError) {
                        interstitialAd = null;
                        // Pre-increment trace: the first failure makes the count 1 and the second
                        // makes it 2, and both retry. The third makes it 3 and stops.
                        if (isAdded() && ++failedLoads < 3) {
                            loadInterstitialAd();
                        }
                    }

                    @Override
                    public void b(g3.a_2 ad) {
                        // Resetting here gives each later run of failures its own full set of
                        // retries.
                        failedLoads = 0;
                        interstitialAd = ad;
                        // Callbacks b and c both clear the field, request the next ad and open the
                        // tapped entry, so the drawing screen still opens when the ad path ends.
                        // Callback e only clears the field.
                        // Once the fragment is detached, b and c also only clear the field.
                        interstitialAd.c(new v2.k_2() {
                            @Override
                            public void b() {
                                interstitialAd = null;
                                if (!isAdded()) {
                                    return;
                                }
                                loadInterstitialAd();
                                // Carries the same extras as the direct path in the tap handler,
                                // with position read from the field set at tap time.
                                Intent intent = new Intent(MainActivity.currentActivity, DrawActivity.class);
                                intent.putExtra("position", position);
                                intent.putExtra("fromProject", true);
                                intent.putExtra("resolution", 1);
                                startActivity(intent);
                            }

                            @Override
                            public void c(v2.a_2 adError) {
                                interstitialAd = null;
                                if (!isAdded()) {
                                    return;
                                }
                                loadInterstitialAd();
                                Intent intent = new Intent(MainActivity.currentActivity, DrawActivity.class);
                                intent.putExtra("position", position);
                                intent.putExtra("fromProject", true);
                                intent.putExtra("resolution", 1);
                                startActivity(intent);
                            }

                            @Override
                            public void e() {
                                interstitialAd = null;
                            }
                        });
                    }
                });
    }

    public String readAssetJson() {
        String json = null;
        InputStream is;
        try {
            is = getActivity().getAssets().open("flipbook_main.json");
            // The value of available() is taken as the full asset length. The buffer of that size
            // is decoded as UTF-8. An IOException leaves json null for the caller.
            int size = is.available();
            byte[] bytes = new byte[size];
            is.read(bytes);
            is.close();
            json = new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_main, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        if (!AdPolicy.isAdFree()) {
            loadInterstitialAd();
        }

        ProgressDialog dialog = new ProgressDialog(MainActivity.currentActivity, R.style.CustomAlertDialog);

        // The adapter holds this same list, so the items that loadItems adds later are the ones
        // the grid shows.
        items = new ArrayList<>();
        adapter = new GalleryAdapter(getContext(), items);

        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        int mNoOfColumns = getResources().getInteger(R.integer.gallery_columns);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), mNoOfColumns);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new GalleryAdapter.GalleryTouchListener(getContext(), recyclerView, new GalleryAdapter.OnGalleryClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The parameter shadows the field. Storing it lets the ad callbacks, which run
                // later, open the tapped entry.
                FlipbookFragment.this.position = position;
                if (isAdded()) {
                    // Only continue when enough heap memory is free
                    long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    long freeMemory = Runtime.getRuntime().maxMemory() - usedMemory;

                    if (freeMemory > 15000000) {

                        // The screen opens at once when no ad is loaded or ads are off. In the
                        // first case a new request starts so a later tap can show one.
                        if (interstitialAd == null || AdPolicy.isAdFree()) {
                            if (!AdPolicy.isAdFree()) {
                                loadInterstitialAd();
                            }
                            Intent intent = new Intent(MainActivity.currentActivity, DrawActivity.class);
                            intent.putExtra("position", position);
                            intent.putExtra("fromProject", true);
                            intent.putExtra("resolution", 1);
                            startActivity(intent);
                        } else {
                            // Nothing opens here. The drawing screen opens from callback b or c of
                            // the loaded object.
                            interstitialAd.e(requireActivity());
                        }

                    } else {
                        // Not enough free memory
                        Toast.makeText(MainActivity.currentActivity, "Not enough memory available!", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        // Filling the list after the adapter is attached, with no notify call in this method.
        loadItems();
        return rootView;
    }
}
