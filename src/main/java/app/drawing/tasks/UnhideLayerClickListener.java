/*
 * Runs when the hidden-layer dialog's unhide button is pressed, reaching the task's selected
 * layer, adapter, view and layout through the touch listener. An index outside
 * LoadProjectTask.layers skips every change, and the dialog is cancelled either way.
 */
package app.drawing.tasks;

import android.content.DialogInterface;

import app.model.LayerItem;

/**
 * Toggles the selected layer item, calls showLayer, and removes the touch guard.
 */
class UnhideLayerClickListener implements DialogInterface.OnClickListener {
    final LayerHiddenTouchListener listener;

    UnhideLayerClickListener(LayerHiddenTouchListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int id) {
        if (LoadProjectTask.layers.size() > listener.loadProjectTask.selectedLayer &&
                listener.loadProjectTask.selectedLayer >= 0) {
            LayerItem layerItem = LoadProjectTask.layers.get(listener.loadProjectTask.selectedLayer);
            layerItem.setHidden(!layerItem.isHidden());

            listener.drawingView.showLayer(listener.loadProjectTask.selectedLayer);
            listener.layout.setOnTouchListener(null);

            listener.loadProjectTask.layerAdapter.notifyDataSetChanged();
        }
        dialog.cancel();
    }
}
