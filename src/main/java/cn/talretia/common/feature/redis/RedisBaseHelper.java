/*
 * Supplies key building shared by helpers: cache prefix plus key.
 */
package cn.talretia.common.feature.redis;

public interface RedisBaseHelper {
    String COMMON_KEY = "ALL";

    default String getCacheKey(Cache cache, String key) {
        return cache.getPrefix().concat(key);
    }
}
