package app.cache;

/**
 * Options of one artwork cache request. The key functions take it and may ignore it.
 */
public final class RequestOptions {
}
