/*
 * Wall-clock time in milliseconds since the epoch, behind one static method.
 */
package co.garlador.garlador;

final class Clock {
    private Clock() {
    }

    static long now() {
        return System.currentTimeMillis();
    }
}
