/*
 * Guards the drawing while the loaded project's selected layer is hidden. LoadProjectTask installs
 * this listener on a layout it has raised above the view. Each press opens a dialog that offers to
 * unhide the layer through UnhideLayerClickListener, or to close. It reaches the task's context,
 * selected layer and adapter through the stored task.
 */
package app.drawing.tasks;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.dalnono.drawingview.DrawingView;

import my.one.studio.draw.animation.R;

class LayerHiddenTouchListener implements View.OnTouchListener {
    /**
     * Kept so that the dialog and the unhide handler can read the task's contextRef, selectedLayer
     * and layerAdapter.
     */
    final LoadProjectTask loadProjectTask;
    final DrawingView drawingView;
    final RelativeLayout layout;

    LayerHiddenTouchListener(LoadProjectTask loadProjectTask, DrawingView drawingView,
                             RelativeLayout layout) {
        this.loadProjectTask = loadProjectTask;
        this.drawingView = drawingView;
        this.layout = layout;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Only the first touch of a gesture opens a dialog, so moves and lifts do not stack more
        // dialogs.
        if (action == MotionEvent.ACTION_DOWN) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(loadProjectTask.contextRef.get(),
                    R.style.CustomAlertDialog);
            alertDialogBuilder.setMessage("Current Layer is Hidden").setCancelable(true)
                    .setPositiveButton("UNHIDE LAYER", new UnhideLayerClickListener(this))
                    .setNegativeButton("CLOSE",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            // The same non-focusable sequence as the progress dialogs keeps the immersive flags
            // when this dialog appears.
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(LoadProjectTask.UI_FLAGS);
            alertDialog.show();
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        // Every event is consumed, even those that open no dialog, so nothing underneath receives
        // touches while this listener is set.
        return true;
    }
}
