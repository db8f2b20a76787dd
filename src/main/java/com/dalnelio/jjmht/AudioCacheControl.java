/*
 * Operations a bound client can call on the audio cache. Each one names a cache entry by its file
 * name or id: switching and merging cache files, starting or cancelling downloads, deleting
 * entries, setting an entry's priority, state and flag, and reading back entries and their paths.
 */
package com.dalnelio.jjmht;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheControl {
    void switchToFile(String filename);

    void mergeAndDelete(String filename);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String filename);

    void cancelDownload(String filename);

    boolean deleteItem(String filename);

    void setItemPriority(String filename, int priority);

    void setItemPriorityStatus(String filename, int priority, CacheItem.State status);

    void setItemState(String filename, CacheItem.State state);

    void setItemFlag(String filename, boolean flag);

    String getCacheDirectory();

    CacheItem getItem(String filename);

    boolean hasItem(String id);

    boolean isCached(String id);

    String getFilePath(String id);

    String getTempPath(String id);
}
