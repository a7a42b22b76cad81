/*
 * Builds a cache key from a file's path, optionally followed by a colon and its last-modified
 * time, so an edited file gets a new key; for example "/art/cover.jpg:1234". The request options
 * do not affect the key.
 */
package cacheKeys;

import app.cache.RequestOptions;

import java.io.File;

public final class FileKeyFunction implements CacheKeyFunction<File> {
  public final boolean includeModified;

  public FileKeyFunction(boolean includeModified) {
    this.includeModified = includeModified;
  }

  @Override public String key(File artwork, RequestOptions requestOptions) {
    return keyFor(artwork, requestOptions);
  }

  public String keyFor(File artwork, RequestOptions requestOptions) {
    return includeModified ? artwork.getPath() + ':' + artwork.lastModified()
        : artwork.getPath();
  }
}
