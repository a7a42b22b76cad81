package cacheKeys;

import app.cache.RequestOptions;

/**
 * Turns a cached model into the key its cache entry is stored under.
 */
public interface CacheKeyFunction<T> {
  String key(T model, RequestOptions requestOptions);
}
