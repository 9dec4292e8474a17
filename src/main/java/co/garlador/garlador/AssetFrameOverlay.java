/*
 * A frame overlay whose image comes from the app's assets by name; its description names the asset
 * for logs.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

class AssetFrameOverlay extends FrameOverlay {
    final String assetName;

    AssetFrameOverlay(final String assetName) {
        this.assetName = assetName;
    }

    @Override
    InputStream openStream(final Context context) throws IOException {
        // A missing asset throws IOException, and the caller owns closing the stream.
        return context.getAssets().open(assetName);
    }

    @Override
    String getDescription() {
        return "asset " + assetName;
    }
}
