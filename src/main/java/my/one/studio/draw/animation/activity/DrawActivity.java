/*
 * Builds the editing screen: a square DrawingView sized from the resolution extra, frame and layer
 * lists, three seek bars and a set of tool buttons, and then fills the view from a flipbook, a
 * saved project or one blank frame. The activity keeps its own Frame and LayerItem lists as
 * mirrors of the view. It rebuilds the layer list from the view after a frame or layer change and
 * refreshes the two current thumbnails after each edit. Anything that moves, copies, reads or
 * exports frames first calls waitForSaves. Playback posts playStep again and again on a Handler,
 * at frameRate steps per second.
 */
package my.one.studio.draw.animation.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.drawingview.DrawingView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.drawing.tasks.ExportVideoTask;
import app.drawing.tasks.FlipbookLoadTask;
import app.drawing.tasks.FrameSwitchTask;
import app.drawing.tasks.FrameUpdateTask;
import app.drawing.tasks.LoadProjectTask;
import app.drawing.tasks.SaveProjectTask;
import app.drawing.tasks.VideoFrameExtractTask;
import app.gallery.AnimationAdapter;
import app.gallery.LayersAdapter;
import app.model.Frame;
import app.model.LayerItem;
import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.purchase.InAppBillingActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawing screen around a square DrawingView. The extras choose what it opens: "fromProject"
 * a flipbook, "boolean" a saved project, neither a blank drawing.
 */
public class DrawActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes of the two pickers, matched in onActivityResult.
     */
    static final int PICK_IMAGE = 1;
    static final int PICK_VIDEO = 2;

    /**
     * Static because FlipbookLoadTask scrolls it when the pages are in.
     */
    public static RecyclerView frameList;
    RecyclerView layerList;
    DrawingView drawingView;
    FrameLayout drawingContainer;
    RelativeLayout drawingGuard;
    SeekBar sizeBar, opacityBar, fpsBar;

    final ArrayList<Frame> frames = new ArrayList<>();
    final ArrayList<LayerItem> layers = new ArrayList<>();
    AnimationAdapter frameAdapter;
    LayersAdapter layersAdapter;

    /**
     * side is the canvas edge in pixels; position is the card position from the intent, and
     * projectId is the saved project's id.
     */
    int side, resolution, position, projectId;
    /**
     * savedOnce marks that a new drawing has already taken its project id, so later saves update
     * that entry.
     */
    boolean savedProject, savedOnce;
    String title = "";
    int color = Color.BLACK;
    /**
     * Frames per second, kept at 1 or more wherever it is set, so 1000 / frameRate never divides
     * by zero.
     */
    int frameRate = 6;
    /**
     * Shape mode passed to the view: 0 freehand, 1 line, 2 rectangle, 3 oval.
     */
    int anchorMode = 0;
    boolean shapeFill, shapeDashed, textMode;
    /**
     * The last copy or cut, which the paste button draws into the layer.
     */
    Bitmap copiedBitmap;

    final Handler handler = new Handler();
    /**
     * The frame playback shows, reset to 0 at each start.
     */
    int playIndex;
    final Runnable playStep = new Runnable() {
        @Override
        public void run() {
            // Stops posting itself again once the view stops animating or has no frames. At 6 fps
            // the delay is 1000 / 6 = 166 ms, and with 4 frames the index runs 0, 1, 2, 3, 0.
            if (drawingView.getAnimating() && drawingView.getFrameSize() > 0) {
                playIndex = (playIndex + 1) % drawingView.getFrameSize();
                drawingView.setCurrentFrameIndex(playIndex);
                handler.postDelayed(this, 1000 / frameRate);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);

        Intent intent = getIntent();
        // Defaults when an extra is missing: resolution 1, card position 0, not a saved project,
        // and id 0.
        resolution = intent.getIntExtra("resolution", 1);
        position = intent.getIntExtra("position", 0);
        savedProject = intent.getBooleanExtra("boolean", false);
        projectId = intent.getIntExtra("project_Number", 0);
        boolean fromProject = intent.getBooleanExtra("fromProject", false);

        // The settings SaveProjectTask stored for a saved project, under its id.
        SharedPreferences prefs = getSharedPreferences("myfirst", MODE_PRIVATE);
        // Defaults for a new drawing are pen type 1, size 50 of 100 and full opacity 255; a saved
        // project overrides them.
        int penType = 1, brushSize = 50, opacity = 255;
        if (savedProject) {
            resolution = prefs.getInt("resolution" + projectId, resolution);
            // A stored rate of 0 becomes 1.
            frameRate = Math.max(prefs.getInt("frames_rate" + projectId, frameRate), 1);
            penType = prefs.getInt("radio_pens" + projectId, penType);
            color = prefs.getInt("color" + projectId, color);
            brushSize = prefs.getInt("brush_size" + projectId, brushSize);
            opacity = prefs.getInt("opacity" + projectId, opacity);
            // The title is stored under namee followed by the card position minus one.
            title = prefs.getString("namee" + (position - 1), title);
        }

        // Resolution 1, the value the app sends, gives a 480 px square.
        side = 480 * Math.max(resolution, 1);
        // Resolution 2 gives 960 px, and any value below 1 counts as 1.
        drawingView = new DrawingView(this, side, side);
        drawingView.setUndoAndRedoEnable(true);
        drawingView.getBrushSettings().setSelectedBrush(penType);
        drawingView.getBrushSettings().setColor(color);
        // The bar runs in hundredths, so 50 becomes 0.5 of the largest width.
        drawingView.getBrushSettings().setSelectedBrushSize(brushSize / 100f);
        drawingView.setFramePerSecond(frameRate);

        drawingContainer = findViewById(R.id.drawing_container);
        drawingGuard = findViewById(R.id.drawing_guard);
        // Below the guard, which lets touches through until a task gives it a listener.
        drawingContainer.addView(drawingView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Waits for the first layout with a nonzero size, scales the view to the largest square
        // the container fits, then removes itself so it runs only once; a 1080 by 1500 container
        // gives 1080.
        drawingContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int size = Math.min(drawingContainer.getWidth(), drawingContainer.getHeight());
                if (size > 0) {
                    drawingContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    drawingView.setScale(size, size);
                }
            }
        });

        frameList = findViewById(R.id.frame_list);
        layerList = findViewById(R.id.layer_list);
        frameAdapter = new AnimationAdapter(this, frames);
        layersAdapter = new LayersAdapter(this, layers);
        frameList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        layerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        frameAdapter.setOnItemClickListener(new AnimationAdapter.OnAnimationClickListener() {
            @Override
            public void onItemClick(View view, int layoutNumber, ImageView layerView) {
                // Pending saves finish before frames are switched, and loadFrame gets both the new
                // frame and the one being left.
                waitForSaves();
                drawingView.loadFrame(layoutNumber, drawingView.getCurrentFrame());
                frameAdapter.selectedPosition = layoutNumber;
                frameAdapter.notifyDataSetChanged();
                // The new frame may have a different set of layers, so the list is rebuilt from
                // the view.
                refillLayers();
            }
        });
        layersAdapter.setOnLayerClickListener(new LayersAdapter.OnLayerClickListener() {
            @Override
            public void onLayerClick(View view, int layoutNumber, ImageView layerView) {
                // Selecting a visible layer also releases the guard.
                drawingView.setCurrentLayer(layoutNumber);
                layersAdapter.selectedPosition = layoutNumber;
                layersAdapter.notifyDataSetChanged();
                releaseGuard();
            }

            @Override
            public void onHideClick(View view, int layoutNumber) {
                LayerItem item = layers.get(layoutNumber);
                // The view is changed first, and the flag is then flipped to match it.
                if (item.isHidden()) {
                    drawingView.showLayer(layoutNumber);
                } else {
                    drawingView.hideLayer(layoutNumber);
                }
                item.setHidden(!item.isHidden());
                layersAdapter.notifyDataSetChanged();
                // The frame thumbnail is refreshed to show the changed visibility.
                updateThumbnails();
                releaseGuard();
            }
        });
        frameList.setAdapter(frameAdapter);
        layerList.setAdapter(layersAdapter);

        drawingView.setOnDrawListener(new DrawingView.OnDrawListener() {
            @Override
            public void onCanvasChanged() {
                // Every canvas change refreshes the thumbnails of the current frame and layer.
                updateThumbnails();
            }
        });

        sizeBar = findViewById(R.id.size_bar);
        opacityBar = findViewById(R.id.opacity_bar);
        fpsBar = findViewById(R.id.fps_bar);
        // The saved values are shown before the listeners are set, so they are not applied twice.
        sizeBar.setProgress(brushSize);
        opacityBar.setProgress(opacity);
        fpsBar.setProgress(frameRate);
        sizeBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 30 gives 0.3 of the largest width.
                drawingView.getBrushSettings().setSelectedBrushSize(progress / 100f);
            }
        });
        opacityBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Opacity applies only to the selected layer of the current frame.
                drawingView.setLayerAlpha(drawingView.getCurrentFrame(), drawingView.getCurrentLayer(), progress);
            }
        });
        fpsBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 becomes 1, which keeps the playback delay finite.
                frameRate = Math.max(progress, 1);
                drawingView.setFramePerSecond(frameRate);
            }
        });

        int[] buttons = {R.id.button_pen, R.id.button_eraser, R.id.button_black, R.id.button_red,
                R.id.button_green, R.id.button_blue, R.id.button_free, R.id.button_line,
                R.id.button_rect, R.id.button_oval, R.id.button_solid, R.id.button_dash,
                R.id.button_undo, R.id.button_redo, R.id.button_fill, R.id.button_select,
                R.id.button_copy, R.id.button_cut, R.id.button_paste, R.id.button_move,
                R.id.button_text, R.id.button_grid, R.id.button_onion, R.id.button_add_frame,
                R.id.button_copy_frame, R.id.button_delete_frame, R.id.button_add_layer,
                R.id.button_delete_layer, R.id.button_clear, R.id.button_play, R.id.button_stop,
                R.id.button_import_picture, R.id.button_import_video, R.id.button_export,
                R.id.button_save, R.id.button_save_exit, R.id.button_premium};
        // Every button shares onClick, which tells them apart by id.
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        if (fromProject) {
            // position is 0-based here; the task reads flipbook_<position + 1>.json.
            new FlipbookLoadTask(this, drawingView, 0, frames, countPages(position + 1), frameAdapter,
                    layers, "flipbook_" + (position + 1) + ".json", layersAdapter, position, null).execute();
        } else if (savedProject) {
            // The loader gets the guard and both lists, which it fills in the background.
            new LoadProjectTask(this, drawingView, drawingGuard, frames, frameAdapter, layers,
                    layersAdapter, projectId, frameList, layerList, null, side, resolution).execute();
        } else {
            // The view starts with one frame holding one layer, written now so that it has its
            // files before the first stroke.
            drawingView.writeLayerBitmap(0, 0);
            drawingView.writeFrameBitmap(0);
            // The lists mirror that single frame: the frame shows number 1 and its layer number 0.
            Frame frame = new Frame();
            frame.setNumber(1);
            frames.add(frame);
            LayerItem layer = new LayerItem();
            layer.setNumber(0);
            layers.add(layer);
        }
    }

    @Override
    public void onClick(View v) {
        // Read once before the switch; the cases that add, copy or delete work from these values.
        int frame = drawingView.getCurrentFrame();
        int layer = drawingView.getCurrentLayer();
        switch (v.getId()) {
            case R.id.button_pen:
                // 1 is BrushSettings.PEN and 0 is ERASER.
                drawingView.getBrushSettings().setSelectedBrush(1);
                break;
            case R.id.button_eraser:
                drawingView.getBrushSettings().setSelectedBrush(0);
                break;
            case R.id.button_black:
                setColor(Color.BLACK);
                break;
            case R.id.button_red:
                setColor(Color.RED);
                break;
            case R.id.button_green:
                setColor(Color.GREEN);
                break;
            case R.id.button_blue:
                setColor(Color.BLUE);
                break;
            case R.id.button_free:
                setShape(0);
                break;
            case R.id.button_line:
                setShape(1);
                break;
            case R.id.button_rect:
                setShape(2);
                break;
            case R.id.button_oval:
                setShape(3);
                break;
            case R.id.button_solid:
                // Each toggle is sent again with the current shape mode, so the next stroke uses
                // it.
                shapeFill = !shapeFill;
                setShape(anchorMode);
                break;
            case R.id.button_dash:
                shapeDashed = !shapeDashed;
                setShape(anchorMode);
                break;
            case R.id.button_undo:
                drawingView.undo();
                // Both thumbnails are refreshed after the view restores its pixels.
                updateThumbnails();
                break;
            case R.id.button_redo:
                drawingView.redo();
                updateThumbnails();
                break;
            case R.id.button_fill:
                // The fill uses the colour last picked.
                drawingView.toggleBucketFill(color);
                break;
            case R.id.button_select:
                drawingView.toggleSelectionMode();
                updateThumbnails();
                break;
            case R.id.button_copy:
                copiedBitmap = drawingView.getSelectionBitmap();
                break;
            case R.id.button_cut:
                // The cut records no undo step of its own, so the layer is recorded before it.
                drawingView.recordBitmapAction(drawingView.getLayerBitmapAt(layer), 3, layer, frame);
                copiedBitmap = drawingView.cutSelection();
                updateThumbnails();
                break;
            case R.id.button_paste:
                drawingView.pasteBitmap(copiedBitmap);
                updateThumbnails();
                break;
            case R.id.button_move:
                drawingView.toggleMoveMode();
                updateThumbnails();
                break;
            case R.id.button_text:
                // textMode follows what the view returns, so the button and the view stay in
                // agreement.
                if (textMode) {
                    // Leaving text mode stamps the text into the layer.
                    textMode = drawingView.toggleTextMode();
                    updateThumbnails();
                } else {
                    askText(R.string.dialog_text, "", false);
                }
                break;
            case R.id.button_grid:
                drawingView.toggleGrid();
                break;
            case R.id.button_onion:
                drawingView.toggleOnionSkin();
                break;
            case R.id.button_add_frame:
                // The task waits for this frame's saves, then adds a blank frame after it. Action 1
                // saves the new layer, so the frame has its files like every other.
                new FrameSwitchTask(this, drawingView, frame + 1, 1, false, null).execute();
                // The timeline entry goes in at the same position the task uses, with no thumbnail
                // yet.
                insertFrame(frame + 1, null);
                // A blank frame has one layer, so the list is reset to layer 0.
                layers.clear();
                LayerItem item = new LayerItem();
                item.setNumber(0);
                layers.add(item);
                layersAdapter.selectedPosition = 0;
                layersAdapter.notifyDataSetChanged();
                break;
            case R.id.button_copy_frame:
                // The copy is made from this frame's files, so they must be written first.
                waitForSaves();
                // The copy at frame + 1 takes the thumbnail of the frame it copies, when the
                // timeline has one.
                new FrameUpdateTask(this, drawingView, frame + 1, 0, null).execute();
                insertFrame(frame + 1, frames.size() > frame ? frames.get(frame).getBitmap() : null);
                break;
            case R.id.button_delete_frame:
                // The last frame is never deleted.
                if (drawingView.getFrameSize() > 1) {
                    waitForSaves();
                    drawingView.removeFrame(frame, 0);
                    if (frames.size() > frame) frames.remove(frame);
                    // The view chooses which frame becomes current, and the timeline follows it.
                    frameAdapter.selectedPosition = drawingView.getCurrentFrame();
                    frameAdapter.notifyDataSetChanged();
                    refillLayers();
                }
                break;
            case R.id.button_add_layer:
                // The new layer goes directly above the selected one.
                drawingView.insertLayerAndFill(frame, layer + 1, 0, false);
                // Written at once, so that copies and saves of this frame find the layer's file.
                drawingView.writeLayerBitmap(frame, layer + 1);
                refillLayers();
                break;
            case R.id.button_delete_layer:
                // A frame always keeps at least one layer.
                if (drawingView.getLayerCount(frame) > 1) {
                    drawingView.removeLayer(frame, layer, 0);
                    // Deleting the bottom layer leaves no layer below it to take over.
                    drawingView.setCurrentLayer(Math.max(drawingView.getCurrentLayer(), 0));
                    refillLayers();
                    updateThumbnails();
                }
                break;
            case R.id.button_clear:
                drawingView.clearLayer(layer);
                updateThumbnails();
                break;
            case R.id.button_play:
                if (!drawingView.getAnimating()) {
                    // Pending saves finish before playback starts switching frames.
                    waitForSaves();
                    drawingView.startAnimating();
                    playIndex = 0;
                    // Playback starts at the first frame, and the first step comes one frame
                    // interval later.
                    drawingView.setCurrentFrameIndex(playIndex);
                    handler.postDelayed(playStep, 1000 / frameRate);
                }
                break;
            case R.id.button_stop:
                // The pending step is removed first, so it cannot run after the stop.
                handler.removeCallbacks(playStep);
                drawingView.stopAnimating();
                break;
            case R.id.button_import_picture:
                Intent pictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pictureIntent.setType("image/*");
                startActivityForResult(pictureIntent, PICK_IMAGE);
                break;
            case R.id.button_import_video:
                Intent videoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(videoIntent, PICK_VIDEO);
                break;
            case R.id.button_export:
                // The export reads every frame's file.
                waitForSaves();
                new ExportVideoTask(this, drawingView, drawingGuard, frame, null).execute();
                break;
            case R.id.button_save:
                // Save and save-and-exit both ask for a title, prefilled with the current one.
                askText(R.string.dialog_title, title, false);
                break;
            case R.id.button_save_exit:
                askText(R.string.dialog_title, title, true);
                break;
            case R.id.button_premium:
                Intent premiumIntent = new Intent(this, InAppBillingActivity.class);
                // Tells the billing screen that it was opened from the drawing screen.
                premiumIntent.putExtra("inside_draw", true);
                startActivity(premiumIntent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick changes nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (requestCode == PICK_IMAGE) {
            try {
                InputStream input = getContentResolver().openInputStream(uri);
                // The picked image goes to the view as its background and the thumbnails then
                // refresh; a read error is only printed.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                drawingView.setBackgroundImageEmport(bitmap);
                updateThumbnails();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == PICK_VIDEO) {
            // The frames go in after the selected one, sampled at the chosen frames per second.
            waitForSaves();
            // Frame thumbnails are a tenth of the side, so 48 px for a 480 px canvas.
            new VideoFrameExtractTask(this, drawingView, frames, frameAdapter, null, frameRate,
                    side, side, side / 10, side / 10, uri).execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before the view's resources are released.
        handler.removeCallbacks(playStep);
        // Deletes this drawing's frame and layer files, so the next drawing starts without them.
        drawingView.releaseResources();
        super.onDestroy();
    }

    private void setColor(int newColor) {
        color = newColor;
        drawingView.getBrushSettings().setColor(color);
        // The bucket fill follows the brush colour.
        drawingView.setbucketFillColor(color);
    }

    private void setShape(int mode) {
        anchorMode = mode;
        // Size 0 keeps the brush size; the anchor values are not used by the shapes.
        drawingView.setBrushState(0, 0, shapeFill, 0, shapeDashed, 0, 0, 0, anchorMode);
    }

    /**
     * Adds a timeline entry at the view's new frame position and selects it.
     */
    private void insertFrame(int index, Bitmap thumbnail) {
        Frame frame = new Frame();
        frame.setNumber(index + 1);
        frame.setThumbnail(thumbnail);
        // An index past the end appends the entry instead.
        if (frames.size() >= index) frames.add(index, frame);
        else frames.add(frame);
        frameAdapter.selectedPosition = index;
        frameAdapter.notifyDataSetChanged();
        // Scrolls so that the new entry is visible.
        frameList.scrollToPosition(index);
    }

    /**
     * Rebuilds the layer list from the view's current frame.
     */
    private void refillLayers() {
        int frame = drawingView.getCurrentFrame();
        layers.clear();
        // One entry per layer, numbered from 0, with its hidden flag taken from the view.
        for (int j = 0; j < drawingView.getLayerCount(frame); j++) {
            LayerItem item = new LayerItem();
            item.setNumber(j);
            item.setThumbnail(drawingView.getFrameBitmap(frame, j));
            item.setHidden(!drawingView.isLayerVisible(frame, j));
            layers.add(item);
        }
        layersAdapter.selectedPosition = drawingView.getCurrentLayer();
        layersAdapter.notifyDataSetChanged();
        // The new selection may be a visible layer, in which case the guard is released.
        releaseGuard();
    }

    private void updateThumbnails() {
        int frame = drawingView.getCurrentFrame();
        int layer = drawingView.getCurrentLayer();
        // The view can be ahead of the lists, so a position out of range skips its update.
        if (frames.size() > frame && frame >= 0) {
            // The frame thumbnail is scaled to a tenth of the side.
            frames.get(frame).setThumbnail(drawingView.getScaledLayer(side / 10, side / 10));
            frameAdapter.notifyDataSetChanged();
        }
        if (layers.size() > layer && layer >= 0) {
            layers.get(layer).setThumbnail(drawingView.getCurrentMiniLayer());
            layersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * LoadProjectTask's guard stays only while the selected layer is hidden.
     */
    private void releaseGuard() {
        if (drawingView.isLayerVisible(drawingView.getCurrentFrame(), drawingView.getCurrentLayer())) {
            drawingGuard.setOnTouchListener(null);
        }
    }

    /**
     * Background saves write by frame position, so frames are not moved or read while one is
     * pending. Polls like FrameSwitchTask, for at most 7000 ms.
     */
    private void waitForSaves() {
        long start = System.currentTimeMillis();
        // Example: if the saves finish after 300 ms the loop ends then; otherwise it gives up at
        // 7000 ms and the caller goes ahead.
        while (!drawingView.allFramesSaved()) {
            if (System.currentTimeMillis() - start >= 7000) break;
            // Lets the saving threads run, and makes the loop read their counts afresh.
            Thread.yield();
        }
    }

    /**
     * Asks for the words of a text, or for the title of a save.
     */
    private void askText(final int prompt, String text, final boolean exit) {
        final EditText input = new EditText(this);
        input.setId(android.R.id.edit);
        input.setText(text);
        new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(prompt)
                .setView(input)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The prompt tells text entry apart from saving: the text is set with the
                        // current colour, and text mode is then turned on.
                        if (prompt == R.string.dialog_text) {
                            drawingView.setWatermarkText(input.getText().toString(), color);
                            textMode = drawingView.toggleTextMode();
                        } else {
                            save(input.getText().toString(), exit);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * A project opened from My Drawings replaces its own entry. A new drawing takes the next id
     * after "number" at its first save, and later saves update that entry.
     */
    private void save(String newTitle, boolean exit) {
        title = newTitle;
        boolean append = false;
        // Example: a new drawing's first save reads its id from number and writes a new entry, and
        // its second save sets append. A project opened from My Drawings keeps its id, and append
        // stays false.
        if (!savedProject) {
            if (savedOnce) {
                append = true;
            } else {
                projectId = getSharedPreferences("myfirst", MODE_PRIVATE).getInt("number", 0);
                savedOnce = true;
            }
        }
        // Pending frame saves finish before the project is saved.
        waitForSaves();
        new SaveProjectTask(this, drawingView, drawingGuard, savedProject, position, projectId,
                drawingView.getBrushSettings().getSelectedBrush(), color, sizeBar.getProgress(), 0,
                drawingView.getCurrentLayer(), append, exit, drawingView.getCurrentFrame(), frameRate,
                title, resolution, opacityBar.getProgress(), null).execute();
    }

    /**
     * Number of pages listed in the asset flipbook_<page>.json, 0 when it can't be read.
     */
    private int countPages(int page) {
        try {
            InputStream input = getAssets().open("flipbook_" + page + ".json");
            // The asset is read whole and its all array is counted, so 12 entries give 12 pages.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            return new JSONObject(new String(buffer, "UTF-8")).getJSONArray("all").length();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // A missing asset also gives 0 pages.
            return 0;
        }
    }

    /**
     * Only progress changes matter here.
     */
    abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
