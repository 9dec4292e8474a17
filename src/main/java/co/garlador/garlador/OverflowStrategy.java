package co.garlador.garlador;

/**
 * What a recording does when it holds maxFrames frames.
 */
enum OverflowStrategy {
    LATEST, HIGHLIGHT, STOP
}
