package com.galravik.californiaradio;

/**
 * What a bound client holds of the download cache. AudioCacheService implements it; the stations
 * keep a reference of this type and call nothing through it, so it declares no members.
 */
public interface AudioCacheApi {
}
