/*
 * Maps a Cache descriptor plus a caller key onto Spring Data Redis reactive commands for plain
 * values, sets, sorted sets, lists, hashes and geo entries, and returns Reactor publishers. Most
 * methods first check that the Cache has the type their command expects and throw
 * IllegalArgumentException if it does not. They then turn the key into a cache key through
 * getCacheKey and issue the command. Reads go straight to a template. Most writes, when the
 * cache's expiration is positive, run the command inside executeInSession and then call
 * expirationSet, which sets or renews the TTL according to the cache's auto-renew flag. The Object
 * template serves most calls; the vs- and hs- methods use the String template instead.
 */
package cn.talretia.common.feature.redis;

import cn.talretia.common.utils.CollectionUtilPlus;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Range;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.Limit;
import org.springframework.data.redis.core.ReactiveHashOperations;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Keeps no mutable state of its own: both fields are final, and every method builds its cache key
 * and publisher only from its arguments and these two templates.
 */
public class ReactiveRedisTemplateStrange implements ReactiveRedisHelper {

    /**
     * Template for Object values. It also carries the key-level commands (delete, hasKey, expire,
     * getExpire), including the TTL step that follows writes made through the String template.
     */
    private final ReactiveRedisTemplate<String, Object> redisTemplate;
    /**
     * Template with String keys and values, used only by the vs- and hs- methods. Data written
     * through it should be read back through it too, because each template applies its own
     * serializers to keys and values.
     */
    private final ReactiveStringRedisTemplate stringRedisTemplate;

    /**
     * Stores both templates as given with no null check, so a missing template shows up only when
     * a method first uses it.
     */
    public ReactiveRedisTemplateStrange(ReactiveRedisTemplate<String, Object> reactiveRedisTemplate, ReactiveStringRedisTemplate reactiveStringRedisTemplate) {
        this.redisTemplate = reactiveRedisTemplate;
        this.stringRedisTemplate = reactiveStringRedisTemplate;
    }

    @Override
    public Mono<Object> vGet(Cache cache, String key) {
        // The check throws at call time, before any publisher is built, so a wrong cache type
        // fails the call itself and does not arrive later as an error signal on subscription.
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        // Reads the cache key through the Object template, so the stored bytes are decoded with
        // that template's value serializer; values written by vsPut may not decode the same way
        // here.
        return redisTemplate.opsForValue().get(this.getCacheKey(cache, key));
    }

    @Override
    public Mono<String> vsGet(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        // Reads the same cache key as vGet but through the String template, so it pairs with
        // values written by vsPut rather than vPut.
        return stringRedisTemplate.opsForValue().get(this.getCacheKey(cache, key));
    }

    @Override
    public Mono<List<Object>> vMultiGet(Cache cache, String... keys) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        // Rejects an empty keys array before any cache key is built, so multiGet is never sent
        // with nothing to fetch.
        if (CollectionUtilPlus.Array.isEmpty(keys)) {
            throw new IllegalArgumentException("values can not be null! ");
        }

        // Cache keys keep the order of the keys argument, so the i-th value belongs to the i-th key.
        List<String> cacheKeyList = new ArrayList<>();
        for (String key : keys) {
            cacheKeyList.add(this.getCacheKey(cache, key));
        }
        return redisTemplate.opsForValue().multiGet(cacheKeyList);
    }

    @Override
    public Mono<List<String>> vsMultiGet(Cache cache, String... keys) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (CollectionUtilPlus.Array.isEmpty(keys)) {
            throw new IllegalArgumentException("values can not be null! ");
        }

        // Builds the cache keys exactly as vMultiGet does, in argument order; only the template
        // that reads and decodes the values differs.
        List<String> cacheKeyList = new ArrayList<>();
        for (String key : keys) {
            cacheKeyList.add(this.getCacheKey(cache, key));
        }
        return stringRedisTemplate.opsForValue().multiGet(cacheKeyList);
    }

    @Override
    public Mono<Boolean> vPut(Cache cache, String key, Object value) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        // A null value is refused here, before the template is called, so nothing is written for
        // it.
        if(value == null){
            throw new IllegalArgumentException("values can not be null! ");
        }

        String cacheKey = this.getCacheKey(cache, key);
        // A zero or negative expiration means no TTL step, and the plain SET result is returned.
        // For example, expiration 0 takes this branch while expiration 30 takes the session branch
        // and ends with a 30-second TTL.
        if (cache.getExpiration() <= 0) {
            return redisTemplate.opsForValue().set(cacheKey, value);
        } else {
            // The set and the expire run inside one session so both commands share a connection.
            // all(...) turns the emitted booleans into one result.
            return redisTemplate.executeInSession(operations -> {
                // The Boolean from set is dropped and expirationSet's result is emitted instead,
                // so the caller learns whether the TTL step succeeded. The expire step runs even
                // if set reports false.
                return redisTemplate.opsForValue().set(cacheKey, value).flatMap(aBoolean -> expirationSet(cache, cacheKey));
            }).all(stepBoolean -> stepBoolean);
        }
    }

    @Override
    public Mono<Boolean> vsPut(Cache cache, String key, String value) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if(value == null){
            throw new IllegalArgumentException("values can not be null! ");
        }

        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            return stringRedisTemplate.opsForValue().set(cacheKey, value);
        } else {
            // The value is written through the String template, while expirationSet reads and sets
            // the TTL through the Object template on the same cache key. The outcome is again the
            // TTL step's Boolean.
            return stringRedisTemplate.executeInSession(operations -> {
                return stringRedisTemplate.opsForValue().set(cacheKey, value).flatMap(aBoolean -> expirationSet(cache, cacheKey));
            }).all(stepBoolean -> stepBoolean);
        }
    }

    @Override
    public Mono<Boolean> vPutAll(Cache cache, Map<String, Object> keyValueMap) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (CollectionUtilPlus.Map.isEmpty(keyValueMap)) {
            throw new IllegalArgumentException("values can not be null! ");
        }

        // Each map key is rewritten to its cache key and the values are kept as they are.
        // Collectors.toMap throws NullPointerException on a null value and IllegalStateException
        // if two input keys yield the same cache key. Both failures happen before Redis is
        // contacted.
        Map<String, Object> cacheKeyValueMap = keyValueMap.entrySet().stream().collect(Collectors.toMap(entry -> this.getCacheKey(cache, entry.getKey()), Map.Entry::getValue));
        if (cache.getExpiration() <= 0) {
            // Without expiration a single MSET runs. With expiration, each key is expired
            // separately afterwards, so three entries mean one MSET followed by three TTL steps.
            return redisTemplate.opsForValue().multiSet(cacheKeyValueMap);
        } else {
            return redisTemplate.executeInSession(operations -> {
                // After MSET every prefixed key gets its own expire call. The inner all(...) is
                // true only when each call reports true.
                return redisTemplate.opsForValue().multiSet(cacheKeyValueMap).flatMap(aBoolean -> Flux.fromIterable(cacheKeyValueMap.keySet()).flatMap(cacheKey -> expirationSet(cache, cacheKey)).all(stepBoolean -> stepBoolean));
            }).all(stepBoolean -> stepBoolean);
        }
    }

    @Override
    public Mono<Boolean> vsPutAll(Cache cache, Map<String, String> keyValueMap) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if (CollectionUtilPlus.Map.isEmpty(keyValueMap)) {
            throw new IllegalArgumentException("values can not be null! ");
        }

        // Rewrites keys the same way as vPutAll, with the same toMap failures on null values or
        // colliding cache keys.
        Map<String, String> cacheKeyValueMap = keyValueMap.entrySet().stream().collect(Collectors.toMap(entry -> this.getCacheKey(cache, entry.getKey()), Map.Entry::getValue));
        if (cache.getExpiration() <= 0) {
            return stringRedisTemplate.opsForValue().multiSet(cacheKeyValueMap);
        } else {
            return stringRedisTemplate.executeInSession(operations -> {
                // flatMap runs the per-key TTL steps concurrently with no guaranteed order. The
                // MSET Boolean is not part of the result; only the TTL outcomes are.
                return stringRedisTemplate.opsForValue().multiSet(cacheKeyValueMap).flatMap(aBoolean -> Flux.fromIterable(cacheKeyValueMap.keySet()).flatMap(cacheKey -> expirationSet(cache, cacheKey)).all(stepBoolean -> stepBoolean));
            }).all(stepBoolean -> stepBoolean);
        }
    }

    @Override
    public Mono<Long> vIncrement(Cache cache, String key, Long value) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if(value == null){
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Redis INCRBY treats a missing key as 0 before adding. The first call with value 5
        // therefore yields 5, and a second call with 3 yields 8.
        if (cache.getExpiration() <= 0) {
            return redisTemplate.opsForValue().increment(cacheKey, value);
        } else {
            // next() takes the single counter value the session emits and turns the session Flux
            // back into a Mono.
            return redisTemplate.executeInSession(operations -> {
                // The increment result is kept and passed through the expire step, so callers get
                // the new counter value rather than the expire flag.
                return redisTemplate.opsForValue().increment(cacheKey, value).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Long> vDecrement(Cache cache, String key, Long value) {
        if (cache.getType() != Cache.CacheType.V) {
            throw new IllegalArgumentException("expected V found " + cache.getType());
        }
        if(value == null){
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // Decrement is an increment by the negated value: value 4 on a counter holding 10
            // yields 6. A missing key starts at 0, so the same call on a new key yields -4.
            return redisTemplate.opsForValue().increment(cacheKey, -value);
        } else {
            return redisTemplate.executeInSession(operations -> {
                return redisTemplate.opsForValue().increment(cacheKey, -value).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Long> sPut(Cache cache, String key, Object... values) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        // An empty values array is refused with an exception here, whereas lRightPush and
        // lLeftPush answer Mono.just(0L) in the same case.
        if (CollectionUtilPlus.Array.isEmpty(values)) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            return redisTemplate.opsForSet().add(cacheKey, values);
        } else {
            return redisTemplate.executeInSession(operations -> {
                // SADD reports how many members were new, and that count is carried past the TTL
                // step. For example, adding a and b to a set already holding a yields 1.
                return redisTemplate.opsForSet().add(cacheKey, values).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Boolean> sExist(Cache cache, String key, Object value) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Checks membership only and does not touch the key's TTL, whatever the cache's
        // expiration.
        return redisTemplate.opsForSet().isMember(cacheKey, value);
    }

    @Override
    public Mono<Long> sRemove(Cache cache, String key, Object... values) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        if (CollectionUtilPlus.Array.isEmpty(values)) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            return redisTemplate.opsForSet().remove(cacheKey, values);
        } else {
            return redisTemplate.executeInSession(operations -> {
                // Removing members also runs the TTL step. With auto-renew, a removal therefore
                // extends the key's lifetime just as an add does.
                return redisTemplate.opsForSet().remove(cacheKey, values).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Boolean> sMove(Cache sourceCache, String sourceKey, Cache destinationCache, String destinationKey, Object value) {
        if (sourceCache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("source expected S found " + sourceCache.getType());
        }
        if (destinationCache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("dest expected S found " + destinationCache.getType());
        }
        String sourceCacheKey = this.getCacheKey(sourceCache, sourceKey);
        String destinationCacheKey = this.getCacheKey(destinationCache, destinationKey);
        // Only the destination cache's expiration decides whether a TTL step runs, and only the
        // destination key receives it; the source key keeps whatever TTL it had.
        if (destinationCache.getExpiration() <= 0) {
            return redisTemplate.opsForSet().move(sourceCacheKey, value, destinationCacheKey);
        } else {
            return redisTemplate.executeInSession(operations -> {
                // The SMOVE flag is kept and the expire flag is dropped, so true means the member
                // moved. The TTL step on the destination runs even when nothing moved.
                return redisTemplate.opsForSet().move(sourceCacheKey, value, destinationCacheKey).flatMap(stepBoolean -> expirationSet(destinationCache, destinationCacheKey).map(expireBoolean -> stepBoolean));
            }).all(stepResult -> stepResult);
        }
    }

    @Override
    public Mono<Long> sSize(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        return redisTemplate.opsForSet().size(cacheKey);
    }

    @Override
    public Flux<Object> sRandomMembers(Cache cache, String key, Long count) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        // A null count returns an empty Flux without contacting Redis.
        if(count == null){
            return Flux.empty();
        }
        String cacheKey = this.getCacheKey(cache, key);
        return redisTemplate.opsForSet().randomMembers(cacheKey, count);
    }

    @Override
    public Flux<Object> sGetAll(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.S) {
            throw new IllegalArgumentException("expected S found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Emits every member of the set. Redis does not define an order for SMEMBERS, so callers
        // should not rely on one.
        return redisTemplate.opsForSet().members(cacheKey);
    }

    @Override
    public Flux<Object> zGet(Cache cache, String key, Pageable pageable, boolean isAsc) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        // Offset and page size become an inclusive index range. For example, page 2 of size 10 has
        // offset 20, giving start 20 and end 29, which is ten members.
        long start = pageable.getOffset();
        long end = pageable.getOffset() + pageable.getPageSize() - 1;
        if (isAsc) {
            return redisTemplate.opsForZSet().range(this.getCacheKey(cache, key), Range.closed(start, end));
        } else {
            // In descending mode, index 0 is the highest-scored member, so the same page is
            // counted from the top of the sorted set.
            return redisTemplate.opsForZSet().reverseRange(this.getCacheKey(cache, key), Range.closed(start, end));
        }
    }

    @Override
    public Flux<Object> zGetByScore(Cache cache, String key, boolean includeMin, Double minScore, boolean includeMax, Double maxScore, Pageable pageable, boolean isAsc) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        // Each side starts unbounded and narrows only when its score is given; the include flag
        // picks inclusive or exclusive. For example, min 1.0 exclusive and max null give the range
        // (1.0, +inf).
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
        Range<Double> range = Range.of(leftBound, rightBound);
        // Paging here is LIMIT offset count rather than an index range. Page 1 of size 20 becomes
        // offset 20, count 20. The offset is narrowed to int to build the Limit.
        Limit limit = Limit.limit().offset((int) pageable.getOffset()).count(pageable.getPageSize());
        // This path calls the connection's sorted-set commands directly. The key must therefore be
        // encoded by hand with the template's key serializer, and each returned ByteBuffer is
        // decoded below with the template's value serializer.
        RedisSerializationContext.SerializationPair<String> keySerializer = redisTemplate.getSerializationContext().getKeySerializationPair();
        RedisSerializationContext.SerializationPair<Object> valueSerialize = redisTemplate.getSerializationContext().getValueSerializationPair();
        ByteBuffer rawKey = keySerializer.write(this.getCacheKey(cache, key));
        Flux<ByteBuffer> rawValues;
        if (isAsc) {
            // execute with exposeConnection true hands the callback the connection itself.
            // zRangeByScore yields members in ascending score order, zRevRangeByScore in
            // descending order.
            rawValues = redisTemplate.execute(connection -> connection.zSetCommands().zRangeByScore(rawKey, range, limit), true);
        } else {
            rawValues = redisTemplate.execute(connection -> connection.zSetCommands().zRevRangeByScore(rawKey, range, limit), true);
        }
        // Members stay in the order Redis returned them and are decoded one by one with the value
        // serializer taken above.
        return rawValues.map(valueSerialize::read);
    }

    @Override
    public Flux<Object> zGetAll(Cache cache, String key, boolean isAsc) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        if (isAsc) {
            // The index range 0 to -1 spans the whole sorted set, because -1 addresses the last
            // member in Redis range commands.
            return redisTemplate.opsForZSet().range(this.getCacheKey(cache, key), Range.closed(0L, -1L));
        } else {
            return redisTemplate.opsForZSet().reverseRange(this.getCacheKey(cache, key), Range.closed(0L, -1L));
        }
    }

    @Override
    public Mono<Object> zGetFirst(Cache cache, String key, boolean isAsc) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        // A single-index range at 0 selects the lowest-scored member in ascending mode and the
        // highest in descending mode. next() emits it, or completes empty when the key is missing
        // or holds no members.
        Flux<Object> result;
        if (isAsc) {
            result = redisTemplate.opsForZSet().range(this.getCacheKey(cache, key), Range.just(0L));
        } else {
            result = redisTemplate.opsForZSet().reverseRange(this.getCacheKey(cache, key), Range.just(0L));
        }
        return result.next();
    }

    @Override
    public Mono<Boolean> zPut(Cache cache, String key, Object value, double score) {
        if (cache.getType() != Cache.CacheType.Z) {
            throw new IllegalArgumentException("expected Z found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // The ZADD flag is true when the member was newly added and false when only its score
            // changed. That flag stays the result even though the TTL step runs after it.
            return redisTemplate.opsForZSet().add(cacheKey, value, score);
        } else {
            return redisTemplate.executeInSession(operations -> {
                return redisTemplate.opsForZSet().add(cacheKey, value, score).flatMap(stepBoolean -> expirationSet(cache, cacheKey).map(expireBoolean -> stepBoolean));
            }).all(stepResult -> stepResult);
        }
    }

    @Override
    public Mono<Long> zSize(Cache cache, String key) {
        // No cache type check is made before this call, so a cache of any type can be passed.
        String cacheKey = this.getCacheKey(cache, key);
        return redisTemplate.opsForZSet().size(cacheKey);
    }

    @Override
    public Mono<Long> zRemoveByScore(Cache cache, String key, double minScore, double maxScore) {
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // Range.closed keeps both score limits: min 1 and max 5 remove members scored 1, 5 and
            // everything in between. No cache type check is made in this method.
            return redisTemplate.opsForZSet().removeRangeByScore(cacheKey, Range.closed(minScore, maxScore));
        } else {
            return redisTemplate.executeInSession(operations -> {
                return redisTemplate.opsForZSet().removeRangeByScore(cacheKey, Range.closed(minScore, maxScore)).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Long> zRemoveByValue(Cache cache, String key, Object... values) {
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // Returns the number of members actually removed, which can be less than values.length
            // when some are absent. No cache type check is made here.
            return redisTemplate.opsForZSet().remove(cacheKey, values);
        } else {
            return redisTemplate.executeInSession(operations -> {
                return redisTemplate.opsForZSet().remove(cacheKey, values).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Long> lRightPush(Cache cache, String key, Object... values) {
        if (Cache.CacheType.L != cache.getType()) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        // An empty values array returns Mono.just(0L), as lLeftPush does.
        if (CollectionUtilPlus.Array.isEmpty(values)) {
            return Mono.just(0L);
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // RPUSH appends the values in argument order and returns the new list length. For
            // example, pushing a and b onto [x] gives [x, a, b] and 3.
            return redisTemplate.opsForList().rightPushAll(cacheKey, values);
        } else {
            return redisTemplate.executeInSession(operations -> {
                return redisTemplate.opsForList().rightPushAll(cacheKey, values).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Long> lLeftPush(Cache cache, String key, Object... values) {
        if (Cache.CacheType.L != cache.getType()) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        if (CollectionUtilPlus.Array.isEmpty(values)) {
            return Mono.just(0L);
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // LPUSH inserts each value at the head in turn, so the order ends up reversed: pushing
            // a and b onto [x] gives [b, a, x] and a length of 3.
            return redisTemplate.opsForList().leftPushAll(cacheKey, values);
        } else {
            return redisTemplate.executeInSession(operations -> {
                return redisTemplate.opsForList().leftPushAll(cacheKey, values).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Long> lRemove(Cache cache, String key, long count, Object value) {
        if (Cache.CacheType.L != cache.getType()) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // Count follows Redis LREM: a positive count removes that many matches from the head,
            // a negative count removes them from the tail, and zero removes all matches. The
            // result is the number of elements removed.
            return redisTemplate.opsForList().remove(cacheKey, count, value);
        } else {
            return redisTemplate.executeInSession(operations -> {
                return redisTemplate.opsForList().remove(cacheKey, count, value).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Flux<Object> lGet(Cache cache, String key, Pageable pageable) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        long start = pageable.getOffset();
        // Uses the same paging as zGet: offset 20 with size 10 reads indexes 20 to 29 inclusive.
        // Indexes past the end of the list give fewer elements or none.
        long end = pageable.getOffset() + pageable.getPageSize() - 1;
        String cacheKey = this.getCacheKey(cache, key);
        return redisTemplate.opsForList().range(cacheKey, start, end);
    }

    @Override
    public Flux<Object> lGetAll(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // The range 0 to -1 covers the whole list from head to tail.
        return redisTemplate.opsForList().range(cacheKey, 0, -1);
    }

    @Override
    public Mono<Object> lLeftBlockPop(Cache cache, String key, long timeout, TemporalUnit unit) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Blocks on the server for up to the given timeout. Duration.of throws for units with an
        // estimated length, such as months, before Redis is contacted.
        return redisTemplate.opsForList().leftPop(cacheKey, Duration.of(timeout, unit));
    }

    @Override
    public Mono<Object> lLeftPop(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        return redisTemplate.opsForList().leftPop(cacheKey);
    }

    @Override
    public Mono<Object> lRightPop(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Pops from the tail instead of the head. Like lLeftPop, it runs no TTL step, so a list
        // drained this way keeps the expiry it already had.
        return redisTemplate.opsForList().rightPop(cacheKey);
    }

    @Override
    public Mono<Long> lSize(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.L) {
            throw new IllegalArgumentException("expected L found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Redis reports the length of a missing list as 0.
        return redisTemplate.opsForList().size(cacheKey);
    }

    @Override
    public Mono<Long> removeKey(Cache cache, String... keys) {
        // Every key is mapped to its cache key, and a single delete call is made. The result
        // counts only keys that existed, so deleting a and b when only a exists yields 1. The
        // cache type is not checked.
        String[] cacheKeys = Arrays.stream(keys).map(key -> this.getCacheKey(cache, key)).toArray(String[]::new);
        return redisTemplate.delete(cacheKeys);
    }

    @Override
    public Mono<Boolean> existsKey(Cache cache, String key) {
        String cacheKey = this.getCacheKey(cache, key);
        // Checks the mapped key regardless of the cache type, so it also works for caches of any
        // structure.
        return redisTemplate.hasKey(cacheKey);
    }

    @Override
    public Mono<Object> hGet(Cache cache, String key, String field) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        // Reads the field through the Object template. hGet and hsGet read the same key but decode
        // the value with different serializers.
        return redisTemplate.opsForHash().get(this.getCacheKey(cache, key), field);
    }

    @Override
    public Mono<String> hsGet(Cache cache, String key, String field) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        // The String template's hash operations are typed to String fields and values, so the
        // lookup returns a String without a cast.
        ReactiveHashOperations<String, String, String> hashOps = stringRedisTemplate.opsForHash();
        return hashOps.get(this.getCacheKey(cache, key), field);
    }

    @Override
    public Mono<Boolean> hPut(Cache cache, String key, String field, Object value) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            return redisTemplate.opsForHash().put(cacheKey, field, value);
        } else {
            return redisTemplate.executeInSession(operations -> {
                // The HSET flag stays the result and the expire flag is dropped, so the outcome of
                // the TTL step is not reported to the caller.
                return redisTemplate.opsForHash().put(cacheKey, field, value).flatMap(stepBoolean -> expirationSet(cache, cacheKey).map(expireBoolean -> stepBoolean));
            }).all(stepResult -> stepResult);
        }
    }

    @Override
    public Mono<Boolean> hsPut(Cache cache, String key, String field, String value) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            return stringRedisTemplate.opsForHash().put(cacheKey, field, value);
        } else {
            return stringRedisTemplate.executeInSession(operations -> {
                return stringRedisTemplate.opsForHash().put(cacheKey, field, value).flatMap(stepBoolean -> expirationSet(cache, cacheKey).map(expireBoolean -> stepBoolean));
            }).all(stepResult -> stepResult);
        }
    }

    @Override
    public Mono<Boolean> hPutAll(Cache cache, String key, Map<String, Object> map) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // Without expiration, putAll's own Boolean is returned directly.
            return redisTemplate.opsForHash().putAll(cacheKey, map);
        } else {
            return redisTemplate.executeInSession(operations -> {
                // Unlike hPut, the putAll Boolean is dropped here and the TTL step's Boolean
                // becomes the result.
                return redisTemplate.opsForHash().putAll(cacheKey, map).flatMap(stepBoolean -> expirationSet(cache, cacheKey));
            }).all(stepResult -> stepResult);
        }
    }

    @Override
    public Mono<Boolean> hsPutAll(Cache cache, String key, Map<String, String> map) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            return stringRedisTemplate.opsForHash().putAll(cacheKey, map);
        } else {
            return stringRedisTemplate.executeInSession(operations -> {
                // Follows the same flow as hPutAll but writes through the String template. The TTL
                // step still goes through the Object template's expire and getExpire.
                return stringRedisTemplate.opsForHash().putAll(cacheKey, map).flatMap(stepBoolean -> expirationSet(cache, cacheKey));
            }).all(stepResult -> stepResult);
        }
    }

    @Override
    public Flux<Map.Entry<String, Object>> hGetAll(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Typing the hash operations with String fields lets the entries come back as
        // Map.Entry<String, Object>, one per field, without casts.
        ReactiveHashOperations<String, String, Object> hashOps = redisTemplate.opsForHash();
        return hashOps.entries(cacheKey);
    }

    @Override
    public Flux<Map.Entry<String, String>> hsGetAll(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        ReactiveHashOperations<String, String, String> hashOps = stringRedisTemplate.opsForHash();
        return hashOps.entries(cacheKey);
    }

    @Override
    public Mono<Boolean> hExists(Cache cache, String key, String field) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Checks a single field through the Object template; no TTL step runs.
        return redisTemplate.opsForHash().hasKey(cacheKey, field);
    }

    @Override
    public Mono<Long> hRemove(Cache cache, String key, String... fields) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        // An empty fields array is refused with an exception before Redis is called.
        if (CollectionUtilPlus.Array.isEmpty(fields)) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);
        // The fields are passed as Object[] because the hash remove call takes Object varargs.
        Object[] hashKeys = fields;
        if (cache.getExpiration() <= 0) {
            return redisTemplate.opsForHash().remove(cacheKey, hashKeys);
        } else {
            return redisTemplate.executeInSession(operations -> {
                // The HDEL count of removed fields passes through the TTL step unchanged, so the
                // caller sees how many fields were deleted.
                return redisTemplate.opsForHash().remove(cacheKey, hashKeys).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Long> hSize(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Counts the fields in the hash; Redis reports 0 for a missing key.
        return redisTemplate.opsForHash().size(cacheKey);
    }

    @Override
    public Mono<Long> hIncrement(Cache cache, String key, String field, long value) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // HINCRBY treats a missing field as 0, so value 3 on a new field yields 3. Neither
        // hIncrement overload runs a TTL step, whatever the cache's expiration.
        return redisTemplate.opsForHash().increment(cacheKey, field, value);
    }

    @Override
    public Mono<Double> hIncrement(Cache cache, String key, String field, double value) {
        if (cache.getType() != Cache.CacheType.H) {
            throw new IllegalArgumentException("expected H found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        // Floating-point counterpart of the long overload: 1.5 added to a field holding 2 yields
        // 3.5.
        return redisTemplate.opsForHash().increment(cacheKey, field, value);
    }

    /**
     * Returns the remaining TTL as reported by Redis. Keys without expiry come back as a zero
     * duration, missing keys as an empty Mono.
     */
    @Override
    public Mono<Duration> getRemainSecond(Cache cache, String key) {
        // Works for a cache of any type, since no type check is made here.
        String cacheKey = this.getCacheKey(cache, key);
        return redisTemplate.getExpire(cacheKey);
    }

    @Override
    public Mono<Long> gPut(Cache cache, String key, Object name, Point point) {
        if (cache.getType() != Cache.CacheType.G) {
            throw new IllegalArgumentException("expected G found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // Geo add takes the point before the member name. The result counts only new members,
            // so re-adding an existing name with a new point yields 0.
            return redisTemplate.opsForGeo().add(cacheKey, point, name);
        } else {
            return redisTemplate.executeInSession(operations -> {
                return redisTemplate.opsForGeo().add(cacheKey, point, name).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    @Override
    public Mono<Long> gPutAll(Cache cache, String key, Map<Object, Point> namePointMap) {
        if (cache.getType() != Cache.CacheType.G) {
            throw new IllegalArgumentException("expected G found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);
        if (cache.getExpiration() <= 0) {
            // All entries are added in one command, and the count covers only the names that were
            // new to the key.
            return redisTemplate.opsForGeo().add(cacheKey, namePointMap);
        } else {
            return redisTemplate.executeInSession(operations -> {
                return redisTemplate.opsForGeo().add(cacheKey, namePointMap).flatMap(stepLong -> expirationSet(cache, cacheKey).map(stepBoolean -> stepLong));
            }).next();
        }
    }

    /**
     * Shared TTL step for writes. It emits the Boolean from an EXPIRE call, or true when no expire
     * is needed. The cache's expiration is read as seconds, so 60 means a 60-second TTL.
     */
    private Mono<Boolean> expirationSet(Cache cache, String cacheKey) {
        // With auto-renew, every write resets the TTL to the full expiration. A key written every
        // 30 seconds with expiration 60 therefore never lapses while the writes continue.
        if (cache.getAutoRenew()) {//是否续期
            return redisTemplate.expire(cacheKey, Duration.of(cache.getExpiration(), ChronoUnit.SECONDS));
        } else {
            // The TTL is read before any expire is sent, so this path costs one extra round trip
            // per write compared with the auto-renew branch.
            return redisTemplate.getExpire(cacheKey).flatMap(duration -> {
                // When auto-renew is off, a TTL is set only if the key has none yet: getExpire
                // reports a zero duration for a key without expiry, so the first write starts
                // the clock and later writes leave it running. A key that already counts down
                // yields true, so the command's result still passes through.
                if (duration.isZero() || duration.isNegative()) {
                    return redisTemplate.expire(cacheKey, Duration.of(cache.getExpiration(), ChronoUnit.SECONDS));
                } else {
                    return Mono.just(true);
                }
            });
        }
    }
}
