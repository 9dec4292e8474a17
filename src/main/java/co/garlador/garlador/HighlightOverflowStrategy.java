package co.garlador.garlador;

import android.content.Context;

/**
 * Keeps the best-scored frame at the config's peak location of the clip. Until the score first
 * rises, and before the best frame, frames roll off the front as under LATEST. After the best
 * frame, frames are taken until they fill (1 - peak location) of maxFrames, then none until the
 * score reaches a new best.
 */
class HighlightOverflowStrategy extends LatestOverflowStrategy {
    private int score;
    private int bestScore;
    /**
     * Frames taken after the best frame; -1 while there is no best frame.
     */
    private int framesAfterBest = -1;
    private int framesAfterPeak;

    HighlightOverflowStrategy(final Context context) {
        super(context);
    }

    @Override
    void attachSession(final RecordingResult sess) {
        super.attachSession(sess);
        final ImmutableRecordingConfig config = sess.getConfig();
        framesAfterPeak = (int) Math.round((1 - config.getPeakLocation()) * config.getMaxFrames());
    }

    @Override
    synchronized RecordingFrame handleFrameRequest(final FrameRequest request) {
        final boolean newBest = score > bestScore;
        if (!newBest && framesAfterBest >= framesAfterPeak) {
            return null;
        }
        final RecordingFrame frame = super.handleFrameRequest(request);
        if (frame != null && newBest) {
            bestScore = score;
            framesAfterBest = 0;
        } else if (frame != null && framesAfterBest >= 0) {
            framesAfterBest++;
        }
        return frame;
    }

    @Override
    synchronized void registerScoreChange(final int scoreDifference) {
        score += scoreDifference;
    }

    @Override
    synchronized int getRecordingScore() {
        return score;
    }

    @Override
    String getName() {
        return "highlight";
    }
}
