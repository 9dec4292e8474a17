package co.garlador.garlador;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names that end in the file key.
 */
class OldMediaFilter implements FilenameFilter {
    private final String fileKey;

    OldMediaFilter(SharingManager sharingManager, String fileKey) {
        this.fileKey = fileKey;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(fileKey);
    }
}
