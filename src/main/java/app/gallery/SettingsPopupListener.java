/*
 * Shows a dropdown menu for one saved project when its settings button is tapped. Every tap
 * inflates a new popup_saved view and PopupWindow, so nothing is reused between taps. The first
 * three rows are disabled and tinted Light_gray, and their handlers only toast and dismiss. The
 * fourth row passes this listener and the popup to DeleteProjectClickListener, which reads adapter
 * and position from here to remove the project and save the list again.
 */
package app.gallery;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import my.one.studio.draw.animation.R;

/**
 * Click listener of a saved project's settings button; shows the settings popup.
 */
class SettingsPopupListener implements View.OnClickListener {
    /**
     * DeleteProjectClickListener reads its items and context; this class uses its context for the
     * color lookups.
     */
    final SavedProjectsAdapter adapter;
    /**
     * Captured at bind time. Delete removes adapter.items at this index and then notifies the
     * adapter, which rebinds the rows with fresh listeners.
     */
    final int position;

    SettingsPopupListener(SavedProjectsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // With a null parent the layout root's own layout params are ignored, so the window size
        // given next decides the popup size.
        LayoutInflater mInflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = mInflater.inflate(R.layout.popup_saved, null);
        // WRAP_CONTENT sizes the window to the inflated rows; false keeps the popup from taking
        // focus.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        // setElevation exists only from API 21, so older devices show the popup without this
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20.0f);
        }

        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(view);

        LinearLayout line1 = popupView.findViewById(R.id.line1);
        line1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext().getApplicationContext(), "Under Construction ", Toast.LENGTH_LONG).show();
                popupWindow.dismiss();
            }
        });

        LinearLayout line2 = popupView.findViewById(R.id.line2);
        line2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext().getApplicationContext(), "Under Construction ", Toast.LENGTH_LONG).show();
                popupWindow.dismiss();
            }
        });

        LinearLayout line3 = popupView.findViewById(R.id.line3);
        line3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext().getApplicationContext(), "Under Construction ", Toast.LENGTH_LONG).show();
                popupWindow.dismiss();
            }
        });

        LinearLayout line4 = popupView.findViewById(R.id.line4);
        // The window is passed in so the delete handler can dismiss it after saving the list
        // again.
        line4.setOnClickListener(new DeleteProjectClickListener(this, popupWindow));

        ImageView image1 = popupView.findViewById(R.id.imageView1);
        TextView text1 = popupView.findViewById(R.id.textView1);
        ImageView image3 = popupView.findViewById(R.id.imageView3);
        TextView text3 = popupView.findViewById(R.id.textView3);
        ImageView image2 = popupView.findViewById(R.id.imageView2);
        TextView text2 = popupView.findViewById(R.id.textView2);

        //Disable buttons "line1", "line2", "line3"
        line1.setEnabled(false);
        // Rows one to three are disabled and their icons and labels are grayed below, which leaves
        // the delete row as the enabled row.
        line2.setEnabled(false);
        line3.setEnabled(false);

        //change the button color to Light_gray
        ImageViewCompat.setImageTintList(image1, ColorStateList.valueOf(ContextCompat.getColor(adapter.context, R.color.Light_gray)));
        text1.setTextColor(ContextCompat.getColor(adapter.context, R.color.Light_gray));

        ImageViewCompat.setImageTintList(image2, ColorStateList.valueOf(ContextCompat.getColor(adapter.context, R.color.Light_gray)));
        text2.setTextColor(ContextCompat.getColor(adapter.context, R.color.Light_gray));

        ImageViewCompat.setImageTintList(image3, ColorStateList.valueOf(ContextCompat.getColor(adapter.context, R.color.Light_gray)));
        text3.setTextColor(ContextCompat.getColor(adapter.context, R.color.Light_gray));

        // A touch that reaches the popup's root view instead of a row dismisses the popup, and
        // returning true consumes it.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });
    }
}
