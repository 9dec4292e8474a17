/*
 * Callbacks for the channel the user picked and for how the share ended.
 */
package co.garlador.garlador;

interface ShareListener {
    void onShareChannelSelected(String packageName, String className);

    void onShareResult(boolean success, String shareId);
}
