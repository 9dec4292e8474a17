/*
 * Checked exception that keeps the parser's own failure as its cause.
 */
package co.garlador.garlador;

/**
 * Malformed JSON text.
 */
class JsonException extends Exception {
    JsonException(Throwable cause) {
        super(cause);
    }
}
