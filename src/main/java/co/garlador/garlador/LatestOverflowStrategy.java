/*
 * Keeps a rolling window of the newest frames. attachSession must run first, since it sets the
 * capacity and creates the frame store. handleFrameRequest writes the bitmap to a file, addFrame
 * appends that frame and deletes the oldest files beyond capacity, and a STARTED event wipes the
 * folder.
 */
package co.garlador.garlador;

import android.content.Context;

/**
 * Takes every frame; when full, the oldest frame is dropped.
 */
class LatestOverflowStrategy extends BaseOverflowStrategy {
    private int capacity;

    LatestOverflowStrategy(final Context context) {
        super(context);
    }

    @Override
    void attachSession(final RecordingResult sess) {
        capacity = sess.getConfig().getMaxFrames();
        setFrameStore(new FrameStore(context, sess.getRecordingId()));
    }

    @Override
    RecordingFrame handleFrameRequest(final FrameRequest request) {
        return getFrameStore().write(request.bitmap);
    }

    @Override
    void addFrame(final RecordingFrame frame) {
        final FrameStore store = getFrameStore();
        store.add(frame);
        // With a capacity of 3, adding a fourth frame deletes the first. A capacity of 0 deletes
        // every frame as soon as it is added.
        while (store.size() > capacity) {
            store.dropFirst();
        }
    }

    @Override
    void onEvent(final RecordingEvent event) {
        if (event == RecordingEvent.STARTED) {
            getFrameStore().clear();
        }
    }

    @Override
    String getName() {
        return "latest";
    }

    @Override
    int getCapacity() {
        return capacity;
    }
}
