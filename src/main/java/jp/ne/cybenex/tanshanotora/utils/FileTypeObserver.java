/*
 * Callback that FileType.getAsyncFromUrl calls on its worker thread with the extension, or an
 * empty string.
 */
package jp.ne.cybenex.tanshanotora.utils;

public abstract class FileTypeObserver {
    public abstract void onGetType(String ft);
}
