/*
 * Declares the reactive Redis operations, each returning a Mono for one result or a Flux for
 * streamed elements. Every operation takes a Cache plus a key, and the method prefixes match the
 * CacheType letters: v for plain values, s for sets, z for sorted sets, l for lists, h for hashes
 * and g for geo. Paired methods with an extra s, such as vsGet or hsPut, work on String values
 * instead of Object.
 */
package cn.talretia.common.feature.redis;

import java.time.Duration;
import java.time.temporal.TemporalUnit;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Pageable;
import org.springframework.data.geo.Point;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ReactiveRedisHelper extends RedisBaseHelper {

    /**
     * Plain value operations; the multi variants take several keys of one cache and return their
     * values as a single list.
     */
    Mono<Object> vGet(Cache cache, String key);

    Mono<String> vsGet(Cache cache, String key);

    Mono<List<Object>> vMultiGet(Cache cache, String... keys);

    Mono<List<String>> vsMultiGet(Cache cache, String... keys);

    Mono<Boolean> vPut(Cache cache, String key, Object value);

    Mono<Boolean> vsPut(Cache cache, String key, String value);

    Mono<Boolean> vPutAll(Cache cache, Map<String, Object> data);

    Mono<Boolean> vsPutAll(Cache cache, Map<String, String> data);

    Mono<Long> vIncrement(Cache cache, String key, Long delta);

    Mono<Long> vDecrement(Cache cache, String key, Long delta);

    /**
     * Set operations; sMove can cross caches, since the source and the destination each bring
     * their own Cache and key.
     */
    Mono<Long> sPut(Cache cache, String key, Object... values);

    Mono<Boolean> sExist(Cache cache, String key, Object value);

    Mono<Long> sRemove(Cache cache, String key, Object... values);

    Mono<Boolean> sMove(Cache sourceCache, String sourceKey, Cache destCache, String destKey, Object value);

    Mono<Long> sSize(Cache cache, String key);

    Flux<Object> sRandomMembers(Cache cache, String key, Long count);

    Flux<Object> sGetAll(Cache cache, String key);

    /**
     * Sorted-set reads are paged with a Spring Pageable, and isAsc picks ascending or descending
     * score order.
     */
    Flux<Object> zGet(Cache cache, String key, Pageable pageable, boolean isAsc);

    /**
     * Each score bound has its own inclusive flag, so a range can be closed at one end and open at
     * the other.
     */
    Flux<Object> zGetByScore(Cache cache, String key, boolean includeMin, Double minScore, boolean includeMax, Double maxScore, Pageable pageable, boolean isAsc);

    Flux<Object> zGetAll(Cache cache, String key, boolean isAsc);

    Mono<Object> zGetFirst(Cache cache, String key, boolean isAsc);

    Mono<Boolean> zPut(Cache cache, String key, Object value, double score);

    Mono<Long> zSize(Cache cache, String key);

    Mono<Long> zRemoveByScore(Cache cache, String key, double minScore, double maxScore);

    Mono<Long> zRemoveByValue(Cache cache, String key, Object... values);

    Mono<Long> lRightPush(Cache cache, String key, Object... values);

    Mono<Long> lLeftPush(Cache cache, String key, Object... values);

    Mono<Long> lRemove(Cache cache, String key, long count, Object value);

    Flux<Object> lGet(Cache cache, String key, Pageable pageable);

    Flux<Object> lGetAll(Cache cache, String key);

    /**
     * This is the only waiting read here; the wait length is timeout, expressed in the given
     * TemporalUnit.
     */
    Mono<Object> lLeftBlockPop(Cache cache, String key, long timeout, TemporalUnit unit);

    Mono<Object> lLeftPop(Cache cache, String key);

    Mono<Object> lRightPop(Cache cache, String key);

    Mono<Long> lSize(Cache cache, String key);

    Mono<Long> removeKey(Cache cache, String... keys);

    Mono<Boolean> existsKey(Cache cache, String key);

    Mono<Object> hGet(Cache cache, String key, String field);

    Mono<String> hsGet(Cache cache, String key, String field);

    Mono<Boolean> hPut(Cache cache, String key, String field, Object value);

    Mono<Boolean> hsPut(Cache cache, String key, String field, String value);

    Mono<Boolean> hPutAll(Cache cache, String key, Map<String, Object> data);

    Mono<Boolean> hsPutAll(Cache cache, String key, Map<String, String> data);

    Flux<Map.Entry<String, Object>> hGetAll(Cache cache, String key);

    Flux<Map.Entry<String, String>> hsGetAll(Cache cache, String key);

    Mono<Boolean> hExists(Cache cache, String key, String field);

    Mono<Long> hRemove(Cache cache, String key, String... fields);

    Mono<Long> hSize(Cache cache, String key);

    /**
     * Overloaded on long and double deltas, returning a Long or a Double to match.
     */
    Mono<Long> hIncrement(Cache cache, String key, String field, long delta);

    Mono<Double> hIncrement(Cache cache, String key, String field, double delta);

    /**
     * Returns the remaining lifetime as a Duration rather than as a raw count.
     */
    Mono<Duration> getRemainSecond(Cache cache, String key);

    Mono<Long> gPut(Cache cache, String key, Object value, Point point);

    /**
     * Adds several geo members at once; each map key is a member and its value is that member's
     * Point.
     */
    Mono<Long> gPutAll(Cache cache, String key, Map<Object, Point> pointMap);
}
