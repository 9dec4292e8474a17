/*
 * Receives the broadcast that reports the chooser's picked component and passes its package and
 * class names to the SharingManager.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Hears which app the chooser's user picked.
 */
public class IntentSelectedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // A broadcast without a chosen component is ignored.
        if (component != null) {
            // The Context form makes the registry if this process has none yet.
            CodecRegistry.getInstance(context).getImplementation()
                    .onShareChannelSelected(component.getPackageName(), component.getClassName());
        }
    }
}
