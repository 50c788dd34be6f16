/*
 * Lists the user's saved drawings and opens the drawing screen for the chosen project when its
 * settings control is tapped. The drawing list comes from SharedPreferences "myfirst" and the
 * stored images. Before the screen opens, an interstitial is shown when one is loaded and ads are
 * not turned off. Ad loading, retries and the callback-driven launch follow the same pattern as
 * the gallery fragment, with different extras. drawings and drawingRecycler are static, so every
 * instance and any other class share them, and each onCreateView replaces both.
 */
package app.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import com.dalnono.drawingview.BitmapStore;
import app.model.GalleryItem;
import app.premium.AdPolicy;
import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;
import my.one.studio.draw.animation.activity.MainActivity;

public class MyDrawingFragment extends Fragment {
    public static ArrayList<GalleryItem> drawings;
    String number, name;
    View rootView;
    int position, savedCount, projectNumber;
    private SavedProjectsAdapter adapter;
    private g3.a_2 interstitialAd;
    private int failedLoads;
    public static RecyclerView drawingRecycler;

    public MyDrawingFragment() {
    }

    public void loadInterstitialAd() {
        v2.e_2 adRequest = new v2.e_2.a_2().c();
        g3.a_2.b(requireContext(),"YOUR_AD_UNIT_ID_MY_DRAWINGS", adRequest,
                new g3.b_2() {
                    @Override
                    public void a(v2.l_2 loadAdError) {
                        interstitialAd = null;
                        // The count goes 1 and 2 with a retry each time, and stops at 3 while the
                        // fragment stays attached.
                        if (isAdded() && ++failedLoads < 3) {
                            loadInterstitialAd();
                        }
                    }

                    @Override
                    public void b(g3.a_2 ad) {
                        failedLoads = 0;
                        interstitialAd = ad;
                        interstitialAd.c(new v2.k_2() {
                            @Override
                            public void b() {
                                interstitialAd = null;
                                if (!isAdded()) {
                                    return;
                                }
                                loadInterstitialAd();
                                Intent intent = new Intent(MainActivity.currentActivity, DrawActivity.class);
                                // Pre-incrementing the field sends the stored index plus one, the
                                // same value the direct path sends, with the project number parsed
                                // at tap time.
                                intent.putExtra("position", ++position);
                                intent.putExtra("boolean", true);
                                intent.putExtra("project_Number", projectNumber);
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
                                intent.putExtra("position", ++position);
                                intent.putExtra("boolean", true);
                                intent.putExtra("project_Number", projectNumber);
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.my_drawing, container, false);
        drawingRecycler = rootView.findViewById(R.id.recycler_view_two);
        // The list is recreated on every view creation, so the emptiness check below always
        // passes. Loading then depends only on whether key "numberr0" exists.
        drawings = new ArrayList<>();
        if (!AdPolicy.isAdFree()) {
            loadInterstitialAd();
        }

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("myfirst", Context.MODE_PRIVATE);

        if (sharedPreferences.contains("numberr" + 0) && drawings.isEmpty()) {
            // "sizee" gives how many entries to read. Its default is the current field value,
            // which is 0 on a new instance. Example: a value of 2 reads numberr0/namee0 and
            // numberr1/namee1.
            savedCount = sharedPreferences.getInt("sizee", savedCount);
            for (int i = 0; i < savedCount; i++) {
                // A missing key keeps the value from the previous iteration, or null on the first,
                // because the field itself is the default.
                number = sharedPreferences.getString("numberr" + i, number);
                name = sharedPreferences.getString("namee" + i, name);
                // The image file name is "my" followed by the stored number. The Uri points to
                // that same name inside the app-private "Draw" directory returned by getDir.
                Bitmap map = new BitmapStore(getActivity()).setFileName("my" + number).setDirectory("Draw").load();
                File file = getActivity().getDir("Draw", Context.MODE_PRIVATE);
                File mypath = new File(file, "my" + number);
                Uri uri = Uri.fromFile(mypath);
                GalleryItem item = new GalleryItem();
                item.setName(name);
                item.setTimestamp(number);
                item.setUri(uri);
                item.setBitmap(map);
                drawings.add(i, item);
            }
        }

        adapter = new SavedProjectsAdapter(getContext(), drawings);
        int mNoOfColumns = getResources().getInteger(R.integer.gallery_columns);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), mNoOfColumns);
        drawingRecycler.setLayoutManager(mLayoutManager);
        drawingRecycler.setItemAnimator(new DefaultItemAnimator());
        drawingRecycler.setAdapter(adapter);

        adapter.setOnSettingsClickListener(new SavedProjectsAdapter.OnSettingsClickListener() {
            @Override
            public void onSettingsClick(int position) {
                GalleryItem item = drawings.get(position);
                MyDrawingFragment.this.position = position;
                // Integer.parseInt throws NumberFormatException for null or for text that is not a
                // decimal int. So "12" gives 12, and "abc" or an empty number gives 0.
                String numberText = item.getNumber();
                try {
                    projectNumber = Integer.parseInt(numberText);
                } catch (NumberFormatException e) {
                    projectNumber = 0;
                }
                if (isAdded()) {
                    // The screen opens directly when no ad is ready or ads are off. Otherwise the
                    // ad is shown and the launch waits for callback b or c.
                    if (interstitialAd == null || AdPolicy.isAdFree()) {
                        if (!AdPolicy.isAdFree()) {
                            loadInterstitialAd();
                        }
                        Intent intent = new Intent(MainActivity.currentActivity, DrawActivity.class);
                        intent.putExtra("position", (position+1));
                        intent.putExtra("boolean", true);
                        intent.putExtra("project_Number", projectNumber);
                        startActivity(intent);
                    } else {
                        interstitialAd.e(requireActivity());
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Let go of this view's list only, as a newer view may have replaced it already.
        if (drawingRecycler == rootView.findViewById(R.id.recycler_view_two)) {
            drawingRecycler = null;
        }
    }
}
