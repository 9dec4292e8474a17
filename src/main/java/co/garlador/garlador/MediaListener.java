/*
 * Callback told when a media file is ready for a share.
 */
package co.garlador.garlador;

import java.io.File;

interface MediaListener {
    void onMediaReady(File fileInRetry, Share share);
}
