/*
 * Hands out a fresh random UUID string on each call.
 */
package co.garlador.garlador;

import java.util.UUID;

class IdProvider {
    String getId() {
        return UUID.randomUUID().toString();
    }
}
