package com.ralverio.companionutil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * Class for storing base URL. 
 */
public class CompanionUtilStoreBaseUrl {

	/** 
	 * Singleton instance of this class. 
	 */
	private static CompanionUtilStoreBaseUrl instance = null;

	/** 
	 * Cache 
	 */
	private final Map<String, String> cache = new ConcurrentHashMap<>();

	/**
	 * Constructor.<br> 
	 * This is private constructor.
	 */
	private CompanionUtilStoreBaseUrl() {
	}

	/**
	 * Get the single instance of this class.
	 * 
	 * @return the instance of this class.
	 */
	public static CompanionUtilStoreBaseUrl getInstance() {
		if (instance == null) {
            initialize();
		}
		return instance;
	}

	private static void initialize() {
		instance = new CompanionUtilStoreBaseUrl();
	}

	/**
	 * Same effect as clearCache: every entry is removed.
	 */
	protected void clear() {
		/** cache */
		cache.clear();
	}

	/**
	 * Delete Cache.
	 */
	protected void clearCache() {
		cache.clear();
	}

	/**
	 * @param key Key to get.
	 * @return Cache.
	 */
	public String getCache(final String key) {
		// Returns null for an absent key. A null key throws NullPointerException.
		return cache.get(key);
	}

	/**
	 * Remove a cache entry.
	 * 
	 * @param key Key to remove.
	 */
	protected void removeCache(final String key) {
		cache.remove(key);
	}

	/**
	 * @param key Key.
	 * @param value Value.
	 */
	public void setCache(final String key, final String value) {
		// ConcurrentHashMap rejects a null key or value with NullPointerException.
		cache.put(key, value);
	}
}
