// Stand-in for Toro's CacheManager (the Toro library is not served): the key under which
// Container keeps a released player's PlaybackInfo.
package im.ene.toro;

public interface CacheManager {
    /** Keys playback positions by the player's order (its adapter position). */
    CacheManager DEFAULT = order -> order;

    /**
     * Toro's CacheManager also has getOrderForKey, which this stub lacks.
     */
    Object getKeyForOrder(int order);
}
