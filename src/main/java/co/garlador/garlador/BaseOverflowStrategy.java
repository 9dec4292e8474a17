/*
 * Provides the shared base for the strategies a recording uses when it has more frames than it can
 * hold. create maps an OverflowStrategy value to a concrete subclass, and subclasses handle frame
 * requests, added frames, events, naming and capacity. The base keeps an optional FrameStore whose
 * files getFrames exposes. The score methods only log a misuse message here and report 0, so only
 * a strategy that overrides them gives real scores.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.Collections;
import java.util.List;

abstract class BaseOverflowStrategy {
    protected final transient Context context;

    /**
     * volatile so that a store set on one thread is seen by readers on another; it is null until
     * setFrameStore is called.
     */
    private volatile FrameStore frameStore;

    protected BaseOverflowStrategy(final Context context) {
        this.context = context;
    }

    static BaseOverflowStrategy create(final Context context,
                                       final OverflowStrategy overflowStrategy) {
        switch (overflowStrategy) {
            case LATEST:
                return new LatestOverflowStrategy(context);
            case HIGHLIGHT:
                return new HighlightOverflowStrategy(context);
            case STOP:
                return new StopOverflowStrategy(context);
            // Any value without its own case is logged and then treated as LATEST.
            default:
                Log.log("Invalid overflow strategy given, using latest instead");
                return new LatestOverflowStrategy(context);
        }
    }

    abstract void attachSession(RecordingResult sess);

    void registerScoreChange(final int scoreDifference) {
        Log.log("RegisterScoreChange was called incorrectly, the current recording does not use " +
                "the highlight overflow strategy (was %s)", getName());
    }

    int getRecordingScore() {
        Log.log("getRecordingScore called for recording not using the highlight" +
                "overflow strategy (was %s)", getName());
        return 0;
    }

    abstract RecordingFrame handleFrameRequest(final FrameRequest request);

    abstract void addFrame(final RecordingFrame frame);

    abstract void onEvent(final RecordingEvent event);

    /**
     * The base accepts every frame whatever the flag says; a subclass can override this to refuse
     * frames.
     */
    boolean accepts(final boolean exists) {
        return true;
    }

    @NonNull
    List<File> getFrames() {
        // Returns an empty list instead of null while no store is attached, which keeps the
        // @NonNull promise.
        if (frameStore == null) {
            return Collections.emptyList();
        }
        return frameStore.getFrameFiles();
    }

    FrameStore getFrameStore() {
        return frameStore;
    }

    void setFrameStore(final FrameStore storage) {
        this.frameStore = storage;
    }

    abstract String getName();

    abstract int getCapacity();
}
