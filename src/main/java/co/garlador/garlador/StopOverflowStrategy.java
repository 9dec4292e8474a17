/*
 * Stores frames the same way as the latest strategy, but turns down new requests once it is full.
 */
package co.garlador.garlador;

import android.content.Context;

/**
 * Keeps the first maxFrames frames and takes no more.
 */
class StopOverflowStrategy extends LatestOverflowStrategy {
    StopOverflowStrategy(final Context context) {
        super(context);
    }

    @Override
    RecordingFrame handleFrameRequest(final FrameRequest request) {
        // Once the size reaches capacity, e.g. 30 of 30, every further request gets null and the
        // stored frames are kept.
        if (getFrameStore().size() >= getCapacity()) {
            return null;
        }
        return super.handleFrameRequest(request);
    }

    @Override
    String getName() {
        return "stop";
    }
}
