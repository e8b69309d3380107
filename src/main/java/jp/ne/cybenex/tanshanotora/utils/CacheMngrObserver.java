/*
 * Callback that CacheMngr runs after a cache clear, on whichever thread did the clearing.
 */
package jp.ne.cybenex.tanshanotora.utils;

public abstract class CacheMngrObserver {
    public abstract void onComplete();
}
