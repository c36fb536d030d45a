package com.ixravio.ion.request;

import android.util.LruCache;

import com.android.volley.Cache;
import com.ixravio.ion.log.Logger;

import java.util.NoSuchElementException;

/**
 * An LRU memory cache for response data
 */
public class MemoryCache implements Cache {
    /**
     * Counts entries, not bytes, since the LruCache size of each entry defaults to 1.
     */
    public static final int DEFAULT_MAX_SIZE = 100;
    private static final String TAG = MemoryCache.class.getSimpleName();

    /**
     * Hard expiry given to every stored entry: about one year after class load.
     */
    private static final long hardTtlLimit = System.currentTimeMillis() + 31557600000L;

    /**
     * The map of the contents in the cache.
     */
    private final LruCache<String, Entry> mEntries;

    /**
     * Constructs a memory cache holding up to {@link #DEFAULT_MAX_SIZE} entries.
     */
    public MemoryCache() {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * Constructs a memory cache holding up to the given number of entries.
     */
    public MemoryCache(final int maxSize) {
        // maxSize must be positive; LruCache throws IllegalArgumentException otherwise.
        mEntries = new LruCache<>(maxSize);
    }

    /**
     * Clears the cache. Evicts all entries from memory.
     */
    @Override
    public synchronized void clear() {
        try {
            mEntries.evictAll();
        } catch (NoSuchElementException e) {
            Logger.d(TAG, e.getMessage(), e);
        }
        Logger.d(TAG, "Cache cleared.");
    }

    /**
     * Retrieves an entry from the cache.
     *
     * @param key Cache key
     * @return An {@link Entry} or null in the event of a cache miss
     */
    @Override
    public synchronized Entry get(String key) {
        Entry entry = mEntries.get(key);
        if (entry == null) {
            Logger.i(TAG, String.format("No entry found for %s", key));
            return null;
        } else {
            Logger.i(TAG, String.format("Entry found for %s", key));
            return entry;
        }
    }

    /**
     * Nothing to load: the cache lives only in memory and starts empty.
     */
    @Override
    public synchronized void initialize() {
    }

    /**
     * Invalidates an entry in the cache.
     *
     * @param key        Cache key
     * @param fullExpire True to fully expire the entry, false to keep it unchanged
     */
    @Override
    public synchronized void invalidate(String key, boolean fullExpire) {
        // get also logs and marks the entry as recently used.
        Entry entry = get(key);
        if (entry != null) {
            if (fullExpire) {
                // A ttl of 0 makes Volley treat the entry as expired, forcing a network fetch.
                entry.ttl = 0L;
            }
            // Re-put even when not expiring, which moves the entry to most recently used.
            mEntries.put(key, entry);
        }
    }

    /**
     * Puts the entry in the cache.
     * @param key Cache key
     * @param entry     Data to store and metadata for cache coherency, TTL, etc.
     */
    @Override
    public synchronized void put(String key, Entry entry) {
        // Server cache headers are overridden: every entry shares one absolute hard expiry, and
        // softTtl 0 makes Volley deliver the cached response and then refresh it from the network.
        entry.ttl = hardTtlLimit;
        entry.softTtl = 0L;
        Logger.i(TAG, String.format("Adding entry for %s", key));
        mEntries.put(key, entry);
    }

    /**
     * removes a specific entry key from the cache
     * @param key cache key
     */
    public synchronized void remove(String key) {
        mEntries.remove(key);
    }
}
