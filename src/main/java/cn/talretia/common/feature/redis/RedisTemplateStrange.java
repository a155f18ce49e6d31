/*
 * Gives callers one entry point for Redis values, sets, sorted sets, lists, hashes and geo sets,
 * each addressed by a Cache descriptor plus a caller key. Most methods first check that the
 * Cache's type matches the Redis structure they touch and throw IllegalArgumentException if it
 * does not. They then turn the caller key into a full Redis key with getCacheKey and issue one
 * command on either the object template or the string template. Most write methods branch on the
 * Cache's expiration: zero or less sends the plain command. A positive expiration sends the write
 * and an expiration command from expirationSet in one pipeline, and the write's own reply is read
 * back from index 0 of the pipeline results.
 */
package cn.talretia.common.feature.redis;

import cn.talretia.common.utils.CollectionUtilPlus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Range;
import org.springframework.data.domain.Sort;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.ExpirationOptions;
import org.springframework.data.redis.connection.Limit;
import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.query.SortQueryBuilder;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationUtils;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.lang.NonNull;

/**
 * Holds no state besides the two templates, so one instance can serve every Cache; the Cache
 * passed to each call decides the key, the allowed type and the expiration behaviour.
 */
public class RedisTemplateStrange implements RedisHelper {
    /**
     * Used for every operation on Object values, for every expiration command (including those
     * issued for string writes) and for the raw connection in zGetByScore. zGetByScore casts its
     * key serializer to StringRedisSerializer and its value serializer to
     * GenericJackson2JsonRedisSerializer, so it must be configured with those.
     */
    private final RedisTemplate<String, Object> redisTemplate;

    /**
     * Used only by the "s" variants (vsGet, vsPut, hsGet, hsPutAll and so on), which read and
     * write plain String values.
     */
    private final RedisTemplate<String, String> stringRedisTemplate;

    /**
     * Both templates are taken as given; nothing here checks them for null or checks how they are
     * configured.
     */
    public RedisTemplateStrange(RedisTemplate<String, Object> redisTemplate, RedisTemplate<String, String> stringRedisTemplate) {
        this.redisTemplate = redisTemplate;
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    public Object vGet(Cache cache, String key) {
        // The type guard makes a value method fail fast when handed a Cache meant for another
        // structure, before any key is built or command sent.
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        // A missing key comes back as null from GET, so null means "absent", not an error.
        return this.redisTemplate.opsForValue().get(this.getCacheKey(cache, key));
    }

    @Override
    public String vsGet(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        return this.stringRedisTemplate.opsForValue().get(this.getCacheKey(cache, key));
    }

    @Override
    public List<Object> vMultiGet(Cache cache, String... keys) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        // An empty key array is rejected before any key is built, so MGET is never sent with no
        // keys.
        if (CollectionUtilPlus.Array.isEmpty(keys)) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        // The keys keep the order of the arguments, so the i-th value belongs to the i-th key.
        List<String> cacheKeyList = new ArrayList<>();
        for (String key : keys) {
            cacheKeyList.add(this.getCacheKey(cache, key));
        }
        // MGET answers with one slot per key, holding null where a key is missing; for keys
        // "a","b" with only "b" stored the result is [null, valueOfB].
        return this.redisTemplate.opsForValue().multiGet(cacheKeyList);
    }

    @Override
    public List<String> vsMultiGet(Cache cache, String... keys) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (CollectionUtilPlus.Array.isEmpty(keys)) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        List<String> cacheKeyList = new ArrayList<>();
        for (String key : keys) {
            cacheKeyList.add(this.getCacheKey(cache, key));
        }
        // Same as vMultiGet but values are read through the string template, so each slot is a raw
        // String.
        return this.stringRedisTemplate.opsForValue().multiGet(cacheKeyList);
    }

    @Override
    public void vPut(Cache cache, String key, Object value) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (value == null) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Zero or a negative expiration means the key is stored without any time to live.
        if (cache.getExpiration() <= 0L) {
            this.redisTemplate.opsForValue().set(cacheKey, value);
        } else {
            // With an expiration, SET and the expiration command go out in one pipeline, so there
            // is one round trip instead of two. The callback uses the template rather than the
            // operations parameter; inside executePipelined the template runs on the connection
            // bound for the pipeline, so those calls are queued rather than sent one by one.
            this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForValue().set(cacheKey, value);
                    // expirationSet always returns null, which is what a pipelined SessionCallback
                    // has to return; the real replies come from executePipelined's result list.
                    return expirationSet(cache, cacheKey);
                }
            });
        }
    }

    @Override
    public void vsPut(Cache cache, String key, String value) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (value == null) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            this.stringRedisTemplate.opsForValue().set(cacheKey, value);
        } else {
            this.stringRedisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    stringRedisTemplate.opsForValue().set(cacheKey, value);
                    return expirationSet(cache, cacheKey);
                }
            });
        }
    }

    @Override
    public void vPutAll(Cache cache, Map<String, Object> keyValueMap) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (CollectionUtilPlus.Map.isEmpty(keyValueMap)) {
            throw new IllegalArgumentException("values can not be null! ");
        }

        // Each caller key is replaced by its full cache key while the values stay the same, so the
        // map handed to MSET already holds real Redis keys.
        Map<String, Object> cacheKeyValueMap = keyValueMap.entrySet().stream().collect(Collectors.toMap(entry -> this.getCacheKey(cache, entry.getKey()), Map.Entry::getValue));
        if (cache.getExpiration() <= 0L) {
            this.redisTemplate.opsForValue().multiSet(cacheKeyValueMap);
        } else {
            // MSET cannot set a time to live, so the pipeline follows it with one expiration
            // command per key; with 3 entries the pipeline holds 1 MSET and 3 expirations.
            this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForValue().multiSet(cacheKeyValueMap);
                    // Every key in the map gets the expiration, so keys written in one call all
                    // share the same time to live rule.
                    cacheKeyValueMap.keySet().forEach(cacheKey -> expirationSet(cache, cacheKey));
                    return null;
                }
            });
        }
    }

    @Override
    public void vsPutAll(Cache cache, Map<String, String> keyValueMap) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (CollectionUtilPlus.Map.isEmpty(keyValueMap)) {
            throw new IllegalArgumentException("values can not be null! ");
        }

        Map<String, String> cacheKeyValueMap = keyValueMap.entrySet().stream().collect(Collectors.toMap(entry -> this.getCacheKey(cache, entry.getKey()), Map.Entry::getValue));
        if (cache.getExpiration() <= 0L) {
            this.stringRedisTemplate.opsForValue().multiSet(cacheKeyValueMap);
        } else {
            this.stringRedisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    stringRedisTemplate.opsForValue().multiSet(cacheKeyValueMap);
                    cacheKeyValueMap.keySet().forEach(cacheKey -> expirationSet(cache, cacheKey));
                    return null;
                }
            });
        }
    }

    @Override
    public Long vIncrement(Cache cache, String key, Long value) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (value == null) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        // INCRBY on a missing key starts from 0, so incrementing an absent key by 5 returns 5.
        if (cache.getExpiration() <= 0L) {
            return this.redisTemplate.opsForValue().increment(cacheKey, value);
        } else {
            // The pipeline results list the replies in the order the commands were queued: the
            // increment's new value first, then the expiration's reply.
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForValue().increment(cacheKey, value);
                    return expirationSet(cache, cacheKey);
                }
            });

            // Index 0 holds INCRBY's reply, the counter's value after the increment, e.g. 7 after
            // adding 2 to 5.
            return (Long) result.get(0);
        }
    }

    @Override
    public Long vDecrement(Cache cache, String key, Long value) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (value == null) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // Decrement is an increment by the negated amount; decrementing 10 by 3 sends INCRBY
            // -3 and returns 7.
            return this.redisTemplate.opsForValue().increment(cacheKey, -value);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForValue().increment(cacheKey, -value);
                    return expirationSet(cache, cacheKey);
                }
            });

            return (Long) result.get(0);
        }
    }

    @Override
    public Long sPut(Cache cache, String key, Object... values) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        if (CollectionUtilPlus.Array.isEmpty(values)) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // SADD reports how many members were actually new; adding "a","b" to a set that
            // already has "a" returns 1.
            return this.redisTemplate.opsForSet().add(cacheKey, values);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForSet().add(cacheKey, values);
                    return expirationSet(cache, cacheKey);
                }
            });

            // Index 0 is SADD's count of new members; the expiration reply at index 1 is not
            // returned.
            return (Long) result.get(0);
        }
    }

    @Override
    public Boolean sExist(Cache cache, String key, Object value) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Membership reads never change the key's expiration.
        return this.redisTemplate.opsForSet().isMember(cacheKey, value);
    }

    @Override
    public Long sRemove(Cache cache, String key, Object... values) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        if (CollectionUtilPlus.Array.isEmpty(values)) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // SREM returns how many of the given values were present and removed; values not in
            // the set count as 0.
            return this.redisTemplate.opsForSet().remove(cacheKey, values);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForSet().remove(cacheKey, values);
                    return expirationSet(cache, cacheKey);
                }
            });

            return (Long) result.get(0);
        }
    }

    @Override
    public Boolean sMove(Cache sourceCache, String sourceKey, Cache destinationCache, String destinationKey, Object value) {
        if (sourceCache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("source expected S found " + sourceCache.getType());
        }
        if (destinationCache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("dest expected S found " + destinationCache.getType());
        }
        String sourceCacheKey = this.getCacheKey(sourceCache, sourceKey);
        String destinationCacheKey = this.getCacheKey(destinationCache, destinationKey);

        // The expiration rule comes from the destination cache alone, because the move can only
        // create or grow the destination key; the source key's time to live is not touched.
        if (destinationCache.getExpiration() <= 0L) {
            return this.redisTemplate.opsForSet().move(sourceCacheKey, value, destinationCacheKey);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForSet().move(sourceCacheKey, value, destinationCacheKey);
                    return expirationSet(destinationCache, destinationCacheKey);
                }
            });

            // SMOVE answers true when the value was in the source and was moved, false when it was
            // not there.
            return (Boolean) result.get(0);
        }
    }

    @Override
    public Long sSize(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        return this.redisTemplate.opsForSet().size(cacheKey);
    }

    @Override
    public List<Object> sRandomMembers(Cache cache, String key, Long count) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        // A null count short-circuits to null without contacting Redis.
        if (count == null) {
            return null;
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Spring's randomMembers may return the same member more than once, and the list holds
        // count entries unless the set is empty.
        return this.redisTemplate.opsForSet().randomMembers(cacheKey, count);
    }

    @Override
    public Set<Object> sGetAll(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        return this.redisTemplate.opsForSet().members(cacheKey);
    }

    @Override
    public Set<Object> zGet(Cache cache, String key, Pageable pageable, boolean isAsc) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        // Pageable's offset is already page number times page size, so it is used directly as the
        // first rank.
        long start = pageable.getOffset();
        // Redis ranges are inclusive at both ends, hence the minus one: offset 20 with page size
        // 10 reads ranks 20 through 29.
        long end = pageable.getOffset() + pageable.getPageSize() - 1;
        if (isAsc) {
            return this.redisTemplate.opsForZSet().range(this.getCacheKey(cache, key), start, end);
        } else {
            return this.redisTemplate.opsForZSet().reverseRange(this.getCacheKey(cache, key), start, end);
        }
    }

    @Override
    public Set<Object> zGetByScore(Cache cache, String key, boolean includeMin, Double minScore, boolean includeMax, Double maxScore, Pageable pageable, boolean isAsc) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        // A null bound means open on that side; the include flag is ignored when its score is
        // null.
        Range.Bound<Double> leftBound = Range.Bound.unbounded();
        if (minScore != null) {
            if (includeMin) {
                leftBound = Range.Bound.inclusive(minScore);
            } else {
                leftBound = Range.Bound.exclusive(minScore);
            }
        }
        Range.Bound<Double> rightBound = Range.Bound.unbounded();
        if (maxScore != null) {
            if (includeMax) {
                rightBound = Range.Bound.inclusive(maxScore);
            } else {
                rightBound = Range.Bound.exclusive(maxScore);
            }
        }

        // Example: minScore 1.0 with includeMin false and maxScore null gives the range (1.0,
        // +infinity).
        Range<Double> range = Range.of(leftBound, rightBound);
        // Unlike zGet, paging here is applied by Redis's LIMIT offset count on the score query;
        // the offset is narrowed to int because Limit takes an int.
        Limit limit = Limit.limit().offset((int) pageable.getOffset()).count(pageable.getPageSize());
        // The raw connection API works on bytes, so the key is serialized by hand with the
        // template's own key serializer.
        StringRedisSerializer keySerializer = (StringRedisSerializer) this.redisTemplate.getKeySerializer();
        byte[] rawKey = keySerializer.serialize(this.getCacheKey(cache, key));
        Set<byte[]> rawValues;
        if (isAsc) {
            // The true flag exposes the native connection to the callback. Ascending uses
            // ZRANGEBYSCORE and descending ZREVRANGEBYSCORE with the same range, so the same
            // bounds give the same members in opposite order.
            rawValues = this.redisTemplate.execute(connection -> connection.zSetCommands().zRangeByScore(Objects.requireNonNull(rawKey), range, limit), true);
        } else {
            rawValues = this.redisTemplate.execute(connection -> connection.zSetCommands().zRevRangeByScore(Objects.requireNonNull(rawKey), range, limit), true);
        }
        // The raw replies are turned back into objects with the template's value serializer, the
        // same one used when the members were written.
        GenericJackson2JsonRedisSerializer valueSerialize = (GenericJackson2JsonRedisSerializer) this.redisTemplate.getValueSerializer();
        return SerializationUtils.deserialize(rawValues, valueSerialize);
    }

    @Override
    public Set<Object> zGetAll(Cache cache, String key, boolean isAsc) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        if (isAsc) {
            // 0 to -1 covers every rank from the first to the last, so the whole sorted set is
            // returned in one read.
            return this.redisTemplate.opsForZSet().range(this.getCacheKey(cache, key), 0, -1);
        } else {
            return this.redisTemplate.opsForZSet().reverseRange(this.getCacheKey(cache, key), 0, -1);
        }
    }

    @Override
    public Object zGetFirst(Cache cache, String key, boolean isAsc) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        Set<Object> result;
        if (isAsc) {
            // A range of 0 to 0 reads exactly one rank: the lowest score when ascending, the
            // highest when descending.
            result = this.redisTemplate.opsForZSet().range(this.getCacheKey(cache, key), 0, 0);
        } else {
            result = this.redisTemplate.opsForZSet().reverseRange(this.getCacheKey(cache, key), 0, 0);
        }
        // A missing key or empty set yields no element, and the method then returns null.
        if (CollectionUtilPlus.Collection.isNotEmpty(result)) {
            return result.iterator().next();
        }
        return null;
    }

    @Override
    public Boolean zPut(Cache cache, String key, Object value, double score) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // ZADD reports true when the member is new and false when it already existed and only
            // its score was replaced.
            return this.redisTemplate.opsForZSet().add(cacheKey, value, score);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForZSet().add(cacheKey, value, score);
                    return expirationSet(cache, cacheKey);
                }
            });

            return (Boolean) result.get(0);
        }
    }

    @Override
    public Long zSize(Cache cache, String key) {
        String cacheKey = this.getCacheKey(cache, key);
        return this.redisTemplate.opsForZSet().zCard(cacheKey);
    }

    @Override
    public Long zRemoveByScore(Cache cache, String key, double minScore, double maxScore) {
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // Both score bounds are inclusive here: minScore 1 and maxScore 3 removes members
            // scored 1, 2 and 3.
            return this.redisTemplate.opsForZSet().removeRangeByScore(cacheKey, minScore, maxScore);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForZSet().removeRangeByScore(cacheKey, minScore, maxScore);
                    return expirationSet(cache, cacheKey);
                }
            });

            return (Long) result.get(0);
        }
    }

    @Override
    public Long zRemoveByValue(Cache cache, String key, Object... values) {
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // ZREM returns how many of the given members existed and were removed.
            return this.redisTemplate.opsForZSet().remove(cacheKey, values);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForZSet().remove(cacheKey, values);
                    return expirationSet(cache, cacheKey);
                }
            });

            return (Long) result.get(0);
        }
    }

    @Override
    public Long lRightPush(Cache cache, String key, Object... values) {
        if (Cache.CacheType.L != cache.getType()) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        if (CollectionUtilPlus.Array.isEmpty(values)) {
            // Empty input returns null without touching Redis, while lLeftPush returns 0 in the
            // same case.
            return null;
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // RPUSH appends the values in the given order and returns the list's new length.
            return this.redisTemplate.opsForList().rightPushAll(cacheKey, values);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForList().rightPushAll(cacheKey, values);
                    return expirationSet(cache, cacheKey);
                }
            });

            return (Long) result.get(0);
        }
    }

    @Override
    public Long lLeftPush(Cache cache, String key, Object... values) {
        if (Cache.CacheType.L != cache.getType()) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        if (CollectionUtilPlus.Array.isEmpty(values)) {
            // An empty values array returns 0 without sending anything.
            return 0L;
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // LPUSH inserts each value at the head in turn, so pushing "a","b","c" leaves the list
            // starting c, b, a.
            return this.redisTemplate.opsForList().leftPushAll(cacheKey, values);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForList().leftPushAll(cacheKey, values);
                    return expirationSet(cache, cacheKey);
                }
            });

            return (Long) result.get(0);
        }
    }

    @Override
    public Long lRemove(Cache cache, String key, long count, Object value) {
        if (Cache.CacheType.L != cache.getType()) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // LREM's count picks the direction: positive removes up to count matches from the
            // head, negative from the tail, and 0 removes every match.
            return this.redisTemplate.opsForList().remove(cacheKey, count, value);
        } else {
            List<Object> result = this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForList().remove(cacheKey, count, value);
                    return expirationSet(cache, cacheKey);
                }
            });

            return (Long) result.get(0);
        }
    }

    @Override
    public List<Object> lGet(Cache cache, String key, Pageable pageable) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        long start = pageable.getOffset();
        long end = pageable.getOffset() + pageable.getPageSize() - 1;
        String cacheKey = this.getCacheKey(cache, key);
        // Same inclusive index math as zGet: offset 0 with page size 5 reads indexes 0 through 4
        // from the head.
        return this.redisTemplate.opsForList().range(cacheKey, start, end);
    }

    @Override
    public List<Object> lGetAll(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        return this.redisTemplate.opsForList().range(cacheKey, 0, -1);
    }

    @Override
    public Object lLeftBlockPop(Cache cache, String key, long timeout, TimeUnit unit) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Blocks for up to timeout on the server side and returns null if the list stays empty for
        // that long.
        return this.redisTemplate.opsForList().leftPop(cacheKey, timeout, unit);
    }

    @Override
    public Object lLeftPop(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Returns null when the list is empty or the key does not exist.
        return this.redisTemplate.opsForList().leftPop(cacheKey);
    }

    @Override
    public Object lRightPop(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        return this.redisTemplate.opsForList().rightPop(cacheKey);
    }

    @Override
    public Long lSize(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        return this.redisTemplate.opsForList().size(cacheKey);
    }

    @Override
    public void removeKey(Cache cache, String... keys) {
        // Works on any cache type, since deleting a key does not depend on its structure; all keys
        // are removed with one DEL call.
        List<String> cacheKeys = Arrays.stream(keys).map(key -> this.getCacheKey(cache, key)).collect(Collectors.toList());
        this.redisTemplate.delete(cacheKeys);
    }

    @Override
    public Boolean existsKey(Cache cache, String key) {
        String cacheKey = this.getCacheKey(cache, key);
        // Accepts any cache type and checks only that the full key exists.
        return this.redisTemplate.hasKey(cacheKey);
    }

    @Override
    public List<Object> sortKey(Cache cache, String key, Cache byCache, Pageable pageable, boolean isAlpha, List<SortKV> fieldMapping) {
        // SORT only works on lists, sets and sorted sets, so only L, S and Z caches are allowed as
        // the source.
        if (cache.getType() != Cache.CacheType.L && cache.getType() != Cache.CacheType.S && cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected L/S/Z found " + cache.getType());
        }
        // The optional byCache supplies the external keys SORT weighs by, so it may only be a hash
        // or a plain value cache.
        if (byCache != null && byCache.getType() != Cache.CacheType.H && byCache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected H/V found " + byCache.getType());
        }
        SortQueryBuilder<String> builder = SortQueryBuilder.sort(this.getCacheKey(cache, key));
        // With an unsorted Pageable no BY clause or order is set, and Redis sorts by the elements
        // themselves in ascending order.
        if (pageable.getSort().isSorted()) {
            // Only the first Sort.Order is used; its property names the hash field to sort by.
            Sort.Order order = pageable.getSort().iterator().next();
            String byField = order.getProperty();
            if (byCache != null) {
                // For a hash cache the BY pattern is prefix*->field, so for element 42 Redis
                // weighs it by field byField of the hash at key prefix42.
                if (byCache.getType() == Cache.CacheType.H) {
                    //fixme support multi by
                    builder.by(byCache.getPrefix() + "*->" + byField);
                } else {
                    // For a value cache the field name is not used; element 42 is weighed by the
                    // value stored at key prefix42.
                    builder.by(byCache.getPrefix() + "*");
                }
            }
            // Ascending is SORT's default, so only a descending order needs to be set.
            if (order.isDescending()) {
                builder.order(SortParameters.Order.DESC);
            }
        }
        // Alphabetical sorting compares elements as strings; without it Redis expects weights it
        // can read as numbers.
        builder.alphabetical(isAlpha);
        // SORT's LIMIT takes an offset and a count, so the Pageable's offset and size are passed
        // as they are.
        builder.limit(pageable.getOffset(), pageable.getPageSize());
        // Each SortKV adds one GET pattern, and SORT returns one value per pattern for every
        // sorted element, in this same order.
        for (SortKV sortKV : fieldMapping) {
            builder.get(sortKV.getRedisKey());
        }
        // Every tuple holds the GET results of one element, read with the string serializer, so
        // the map values are Strings.
        return this.redisTemplate.sort(builder.build(), tuple -> {
            Map<String, Object> dtoFieldMap = new HashMap<>();
            for (int i = 0; i < tuple.size(); i++) {
                // Position i in the tuple belongs to the i-th GET pattern, so it is stored under
                // the i-th SortKV's DTO field name; with two mappings each result is a two-entry
                // map.
                dtoFieldMap.put(fieldMapping.get(i).getDtoField(), tuple.get(i));
            }
            return dtoFieldMap;
        }, RedisSerializer.string());
    }

    @Override
    public Object hGet(Cache cache, String key, String field) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        // Returns null when the hash or the field is missing.
        return this.redisTemplate.opsForHash().get(this.getCacheKey(cache, key), field);
    }

    @Override
    public Object hsGet(Cache cache, String key, String field) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        // Reads through the string template, so the field's value comes back as a raw String.
        return this.stringRedisTemplate.opsForHash().get(this.getCacheKey(cache, key), field);
    }

    @Override
    public void hPut(Cache cache, String key, String field, Object value) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // HSET replaces an existing field's value and leaves the hash's other fields as they
            // are.
            this.redisTemplate.opsForHash().put(cacheKey, field, value);
        } else {
            this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForHash().put(cacheKey, field, value);
                    return expirationSet(cache, cacheKey);
                }
            });
        }
    }

    @Override
    public void hsPut(Cache cache, String key, String field, String value) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            this.stringRedisTemplate.opsForHash().put(cacheKey, field, value);
        } else {
            this.stringRedisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    stringRedisTemplate.opsForHash().put(cacheKey, field, value);
                    return expirationSet(cache, cacheKey);
                }
            });
        }
    }

    @Override
    public void hPutAll(Cache cache, String key, Map<String, Object> map) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // HMSET writes all entries at once; fields not in the map keep their values.
            this.redisTemplate.opsForHash().putAll(cacheKey, map);
        } else {
            this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForHash().putAll(cacheKey, map);
                    return expirationSet(cache, cacheKey);
                }
            });
        }
    }

    @Override
    public void hsPutAll(Cache cache, String key, Map<String, String> map) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            this.stringRedisTemplate.opsForHash().putAll(cacheKey, map);
        } else {
            this.stringRedisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    stringRedisTemplate.opsForHash().putAll(cacheKey, map);
                    return expirationSet(cache, cacheKey);
                }
            });
        }
    }

    @Override
    public Map<String, Object> hGetAll(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        HashOperations<String, String, Object> hashOps = this.redisTemplate.opsForHash();
        // The typed HashOperations lets the entries come back as a String-keyed map; a missing key
        // yields an empty map.
        return hashOps.entries(cacheKey);
    }

    @Override
    public Map<String, String> hsGetAll(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        HashOperations<String, String, String> hashOps = this.stringRedisTemplate.opsForHash();
        // Same as hGetAll but through the string template, so both field names and values are raw
        // Strings.
        return hashOps.entries(cacheKey);
    }

    @Override
    public Boolean hExists(Cache cache, String key, String field) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Checks one field of one hash and never changes the key's expiration.
        return this.redisTemplate.opsForHash().hasKey(cacheKey, field);
    }

    @Override
    public void hRemove(Cache cache, String key, String... fields) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        if (CollectionUtilPlus.Array.isEmpty(fields)) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        // The field names are passed as Object[] because HashOperations.delete takes Object
        // varargs.
        Object[] hashKeys = fields;
        if (cache.getExpiration() <= 0L) {
            this.redisTemplate.opsForHash().delete(cacheKey, hashKeys);
        } else {
            this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForHash().delete(cacheKey, hashKeys);
                    return expirationSet(cache, cacheKey);
                }
            });
        }
    }

    @Override
    public Long hSize(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // HLEN counts fields; a missing key counts as 0.
        return this.redisTemplate.opsForHash().size(cacheKey);
    }

    @Override
    public Long hIncrement(Cache cache, String key, String field, long value) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // HINCRBY creates the field at 0 when missing; unlike most writes here it never sets or
        // refreshes the key's expiration.
        return this.redisTemplate.opsForHash().increment(cacheKey, field, value);
    }

    @Override
    public Double hIncrement(Cache cache, String key, String field, double value) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // HINCRBYFLOAT works like the long overload, e.g. adding 0.5 to 1.5 returns 2.0, and also
        // leaves the expiration untouched.
        return this.redisTemplate.opsForHash().increment(cacheKey, field, value);
    }

    @Override
    public Long getRemainSecond(Cache cache, String key) {
        String cacheKey = this.getCacheKey(cache, key);
        // getExpire returns the remaining time to live in seconds; Redis uses -1 for a key without
        // expiration and -2 for a missing key.
        return this.redisTemplate.getExpire(cacheKey);
    }

    //GEO===========================
    @Override
    public void gPut(Cache cache, String key, Object name, Point point) {
        if (cache.getType() != Cache.CacheType.G) {
            throw new IllegalArgumentException("expected G found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // GEOADD stores the name at the point's coordinates, replacing its position if the
            // name already exists.
            this.redisTemplate.opsForGeo().add(cacheKey, point, name);
        } else {
            this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForGeo().add(cacheKey, point, name);
                    return expirationSet(cache, cacheKey);
                }
            });
        }
    }

    @Override
    public void gPutAll(Cache cache, String key, Map<Object, Point> namePointMap) {
        if (cache.getType() != Cache.CacheType.G) {
            throw new IllegalArgumentException("expected G found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0L) {
            // All names in the map are added with one GEOADD under the same key.
            this.redisTemplate.opsForGeo().add(cacheKey, namePointMap);
        } else {
            this.redisTemplate.executePipelined(new SessionCallback<Object>() {
                @Override
                public Object execute(@NonNull RedisOperations operations) throws DataAccessException {
                    redisTemplate.opsForGeo().add(cacheKey, namePointMap);
                    return expirationSet(cache, cacheKey);
                }
            });
        }
    }

    /**
     * Called only inside the pipelines above, so the returned null is what executePipelined
     * requires; the expire call's own reply is the second entry in the pipeline results.
     */
    private Object expirationSet(Cache cache, String cacheKey) {
        // With auto-renew every write resets the time to live to the full expiration, so it
        // slides: with 60 seconds and writes at 0s and 50s the key lives until 110s. Without it
        // the same writes expire the key at 60s.
        if (cache.getAutoRenew()) {
            this.redisTemplate.expire(cacheKey, cache.getExpiration(), TimeUnit.SECONDS);
        } else {
            // Without auto-renew, the expiration is applied only when the key has none yet
            // (EXPIRE NX, Redis 7+: a getExpire read inside the pipeline only answers null). An
            // already-running countdown is left alone, so the first write fixes the deadline for
            // later ones.
            this.redisTemplate.expire(cacheKey, Expiration.seconds(cache.getExpiration()), ExpirationOptions.builder().nx().build());
        }
        return null;
    }
}
