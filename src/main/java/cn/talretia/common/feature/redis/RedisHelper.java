/*
 * Contract for blocking cache calls in which each operation names a Cache and then one or more
 * keys, with methods grouped by name prefix; the vs and hs variants read and write String values
 * while the plain v and h ones use Object. Paged reads take a Spring Data Pageable, and ordered
 * reads take an isAsc flag. Only the three delay-queue methods have bodies, and each throws
 * BusinessException at once, so an implementation must override all three for delay queues to
 * work.
 */
package cn.talretia.common.feature.redis;

import cn.talretia.common.exception.BusinessException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.domain.Pageable;
import org.springframework.data.geo.Point;

/**
 * 阻塞式缓存操作接口
 * 延迟队列需要Redisson实现（RedissonStrange），默认实现直接拒绝
 */
public interface RedisHelper extends RedisBaseHelper {

    Object vGet(Cache cache, String key);

    String vsGet(Cache cache, String key);

    List<Object> vMultiGet(Cache cache, String... keys);

    List<String> vsMultiGet(Cache cache, String... keys);

    void vPut(Cache cache, String key, Object value);

    void vsPut(Cache cache, String key, String value);

    void vPutAll(Cache cache, Map<String, Object> keyValueMap);

    void vsPutAll(Cache cache, Map<String, String> keyValueMap);

    Long vIncrement(Cache cache, String key, Long value);

    Long vDecrement(Cache cache, String key, Long value);

    Long sPut(Cache cache, String key, Object... values);

    Boolean sExist(Cache cache, String key, Object value);

    Long sRemove(Cache cache, String key, Object... values);

    Boolean sMove(Cache sourceCache, String sourceKey, Cache destinationCache, String destinationKey, Object value);

    Long sSize(Cache cache, String key);

    List<Object> sRandomMembers(Cache cache, String key, Long count);

    Set<Object> sGetAll(Cache cache, String key);

    Set<Object> zGet(Cache cache, String key, Pageable pageable, boolean isAsc);

    /**
     * Each bound has its own inclusion flag, and the bounds are boxed Double, unlike the primitive
     * double of zRemoveByScore, so only this signature admits null bounds.
     */
    Set<Object> zGetByScore(Cache cache, String key, boolean includeMin, Double minScore, boolean includeMax, Double maxScore, Pageable pageable, boolean isAsc);

    Set<Object> zGetAll(Cache cache, String key, boolean isAsc);

    Object zGetFirst(Cache cache, String key, boolean isAsc);

    Boolean zPut(Cache cache, String key, Object value, double score);

    Long zSize(Cache cache, String key);

    Long zRemoveByScore(Cache cache, String key, double minScore, double maxScore);

    Long zRemoveByValue(Cache cache, String key, Object... values);

    Long lRightPush(Cache cache, String key, Object... values);

    Long lLeftPush(Cache cache, String key, Object... values);

    Long lRemove(Cache cache, String key, long count, Object value);

    List<Object> lGet(Cache cache, String key, Pageable pageable);

    List<Object> lGetAll(Cache cache, String key);

    Object lLeftBlockPop(Cache cache, String key, long timeout, TimeUnit unit);

    Object lLeftPop(Cache cache, String key);

    Object lRightPop(Cache cache, String key);

    Long lSize(Cache cache, String key);

    void removeKey(Cache cache, String... keys);

    Boolean existsKey(Cache cache, String key);

    List<Object> sortKey(Cache cache, String key, Cache byCache, Pageable pageable, boolean isAlpha, List<SortKV> fieldMapping);

    Object hGet(Cache cache, String key, String field);

    Object hsGet(Cache cache, String key, String field);

    void hPut(Cache cache, String key, String field, Object value);

    void hsPut(Cache cache, String key, String field, String value);

    void hPutAll(Cache cache, String key, Map<String, Object> map);

    void hsPutAll(Cache cache, String key, Map<String, String> map);

    Map<String, Object> hGetAll(Cache cache, String key);

    Map<String, String> hsGetAll(Cache cache, String key);

    Boolean hExists(Cache cache, String key, String field);

    void hRemove(Cache cache, String key, String... fields);

    Long hSize(Cache cache, String key);

    /**
     * The static type of value picks the overload: hIncrement(c, k, f, 1) binds here and returns
     * Long, while 1.5 or 1.0 binds to the double version below.
     */
    Long hIncrement(Cache cache, String key, String field, long value);

    /**
     * A long variable still binds to the long overload, so it must be cast to double to reach this
     * one.
     */
    Double hIncrement(Cache cache, String key, String field, double value);

    Long getRemainSecond(Cache cache, String key);

    void gPut(Cache cache, String key, Object name, Point point);

    void gPutAll(Cache cache, String key, Map<Object, Point> namePointMap);

    /**
     * T is inferred per call and never checked; BusinessException is unchecked, so the throws
     * clause does not force callers to catch it, and its message serves as the error code.
     */
    default <T> boolean addDelayQueue(Cache cache, String key, T value, TimeUnit timeUnit, long delay) throws BusinessException {
        throw new BusinessException("not support delay queue!");
    }

    /**
     * The caller's assignment target fixes T; the default throws before any value is produced.
     */
    default <T> T getDelayQueue(Cache cache, String key) throws BusinessException {
        throw new BusinessException("not support delay queue!");
    }

    /**
     * Overriding only some of the three delay-queue methods leaves the others throwing.
     */
    default <T> boolean removeDelayedQueue(Cache cache, String key, T value) throws BusinessException {
        throw new BusinessException("not support delay queue!");
    }
}
