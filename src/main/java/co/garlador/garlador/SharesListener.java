/*
 * Receives the queried share list and later lists of updated shares.
 */
package co.garlador.garlador;

import java.util.List;

interface SharesListener {
    void onShareListReady(List<Share> shares);

    void onSharesUpdated(List<Share> shares);
}
