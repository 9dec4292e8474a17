/*
 * Callback that receives the share behaviors once they are loaded.
 */
package co.garlador.garlador;

import java.util.List;

interface BehaviorListener {
    void onShareBehaviorsLoaded(List<ShareBehavior> shareBehaviors);
}
