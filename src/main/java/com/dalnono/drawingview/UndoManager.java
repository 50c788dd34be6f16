/*
 * Stores history as two Side objects of parallel lists, where index i of every list belongs to the
 * same action. To undo, a caller reads the metadata getters, pops the snapshot, then drops each
 * metadata top it used, so the lists line up again before the next push or pop. The limit applies
 * to each side alone. Both sides together may therefore hold up to twice byteLimit, plus the
 * newest entry of a side when that entry alone is over the limit.
 */
package com.dalnono.drawingview;

import java.util.ArrayList;
import java.util.List;

/**
 * An undo and a redo stack of snapshots. Beside each snapshot stack run four metadata stacks:
 * layer position, frame position, action code and the frame's layer count. Pops take only the
 * snapshot; the caller reads the metadata still on top and drops it afterwards. Getters on an
 * empty metadata stack return -1.
 * <p>
 * Each side keeps its snapshots' bytes within byteLimit: when a push passes it, the oldest
 * entries go, snapshot and metadata together, down to the newest one.
 */
public class UndoManager {

    /**
     * One side: the snapshot stack and its metadata stacks, top at the end.
     */
    private static class Side {
        final List<UndoSnapshot> snapshots = new ArrayList<>();
        final List<Integer> layers = new ArrayList<>();
        final List<Integer> frames = new ArrayList<>();
        final List<Integer> actions = new ArrayList<>();
        final List<Integer> layerCounts = new ArrayList<>();

        void push(UndoSnapshot snapshot, int layer, int frame, int action, int layerCount, int byteLimit) {
            snapshots.add(snapshot);
            layers.add(layer);
            frames.add(frame);
            actions.add(action);
            layerCounts.add(layerCount);
            // Example: with a limit of 10 MB and 4 MB snapshots, the third push makes 12 MB, so
            // the oldest entry goes and 8 MB remain. size() > 1 keeps the newest entry even when
            // it alone passes the limit.
            while (snapshots.size() > 1 && bytes() > byteLimit) {
                snapshots.remove(0);
                // drop checks the size first, so a metadata list that is already shorter causes no
                // error.
                drop(layers, 0);
                drop(frames, 0);
                drop(actions, 0);
                drop(layerCounts, 0);
            }
        }

        long bytes() {
            long total = 0;
            for (UndoSnapshot s : snapshots) {
                // Null snapshots, null bitmaps and recycled bitmaps count as 0 bytes.
                if (s != null && s.bitmap != null && !s.bitmap.isRecycled()) {
                    // The sum is a long, so many large bitmaps cannot overflow the total.
                    total += s.bitmap.getByteCount();
                }
            }
            return total;
        }

        void clear() {
            snapshots.clear();
            layers.clear();
            frames.clear();
            actions.clear();
            layerCounts.clear();
        }

        UndoSnapshot pop() {
            return snapshots.isEmpty() ? null : snapshots.remove(snapshots.size() - 1);
        }

        static int peek(List<Integer> stack) {
            // Returning -1 lets callers tell an empty stack apart from position 0.
            return stack.isEmpty() ? -1 : stack.get(stack.size() - 1);
        }

        static void drop(List<Integer> stack, int index) {
            if (stack.size() > index) stack.remove(index);
        }

        static void dropTop(List<Integer> stack) {
            // On an empty list the index is -1, which drop ignores.
            drop(stack, stack.size() - 1);
        }
    }

    private final int byteLimit;
    private final Side undo = new Side();
    private final Side redo = new Side();

    public UndoManager(int byteLimit) {
        this.byteLimit = byteLimit;
    }

    /**
     * Records a new action, which makes the redo side obsolete.
     */
    public void pushUndo(UndoSnapshot snapshot, int layer, int frame, int action, int layerCount) {
        redo.clear();
        undo.push(snapshot, layer, frame, action, layerCount, byteLimit);
    }

    /**
     * Records the inverse of a redo; the rest of the redo side stays.
     */
    public void pushUndoFromRedo(UndoSnapshot snapshot, int layer, int frame, int action, int layerCount) {
        undo.push(snapshot, layer, frame, action, layerCount, byteLimit);
    }

    public void pushRedo(UndoSnapshot snapshot, int layer, int frame, int action, int layerCount) {
        redo.push(snapshot, layer, frame, action, layerCount, byteLimit);
    }

    public UndoSnapshot popUndo() {
        return undo.pop();
    }

    public UndoSnapshot popRedo() {
        return redo.pop();
    }

    public boolean isUndoEmpty() {
        // Emptiness follows the snapshot stack alone, not the metadata stacks.
        return undo.snapshots.isEmpty();
    }

    public boolean isRedoEmpty() {
        return redo.snapshots.isEmpty();
    }

    public int getUndoSize() {
        return undo.snapshots.size();
    }

    public int getRedoSize() {
        return redo.snapshots.size();
    }

    public int getUndoLayer() {
        return Side.peek(undo.layers);
    }

    public int getUndoFrame() {
        return Side.peek(undo.frames);
    }

    public int getUndoAction() {
        return Side.peek(undo.actions);
    }

    public int getUndoLayerCount() {
        return Side.peek(undo.layerCounts);
    }

    public int getRedoLayer() {
        return Side.peek(redo.layers);
    }

    public int getRedoFrame() {
        return Side.peek(redo.frames);
    }

    public int getRedoAction() {
        return Side.peek(redo.actions);
    }

    public int getRedoLayerCount() {
        return Side.peek(redo.layerCounts);
    }

    public void dropUndoLayer() {
        Side.dropTop(undo.layers);
    }

    public void dropUndoFrame() {
        Side.dropTop(undo.frames);
    }

    public void dropUndoAction() {
        Side.dropTop(undo.actions);
    }

    public void dropUndoLayerCount() {
        Side.dropTop(undo.layerCounts);
    }

    public void dropRedoLayer() {
        Side.dropTop(redo.layers);
    }

    public void dropRedoFrame() {
        Side.dropTop(redo.frames);
    }

    public void dropRedoAction() {
        Side.dropTop(redo.actions);
    }

    public void dropRedoLayerCount() {
        Side.dropTop(redo.layerCounts);
    }
}
