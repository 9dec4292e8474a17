/*
 * One preview frame: the image file's path and how many milliseconds it stays on screen.
 */
package co.garlador.garlador;

class PreviewFrame {
    final String path;
    final int delayMs;

    PreviewFrame(final String path, final int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
