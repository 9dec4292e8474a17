package co.garlador.garlador;

import android.support.v4.content.FileProvider;

/**
 * Serves the SDK's media files under its own authority.
 */
public class GarladorFileProvider extends FileProvider {
}
