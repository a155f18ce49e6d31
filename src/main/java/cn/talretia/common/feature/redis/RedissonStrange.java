/*
 * Adds Redisson delayed queues to the RedisTemplate-based helper. Each method first requires a
 * DQ-typed cache, then builds the full key and opens a blocking deque with a delayed queue layered
 * over it. Producers offer into the delayed queue, and elements that are due appear in the deque
 * for consumers.
 */
package cn.talretia.common.feature.redis;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RBlockingDeque;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RedissonClient;
import org.springframework.data.redis.core.RedisTemplate;

public class RedissonStrange extends RedisTemplateStrange {

    private final RedissonClient redissonClient;

    public RedissonStrange(RedisTemplate<String, Object> redisTemplate, RedisTemplate<String, String> stringRedisTemplate, RedissonClient redissonClient) {
        super(redisTemplate, stringRedisTemplate);
        this.redissonClient = redissonClient;
    }

    @Override
    public <T> boolean addDelayQueue(Cache cache, String key, T value, TimeUnit timeUnit, long delay) {
        // A cache named ORDER_DQ passes this check, while ORDER_L throws before any Redis call is
        // made.
        if (cache.getType() != Cache.CacheType.DQ) {
            throw new IllegalArgumentException("expected DQ found " + cache.getType());
        }
        if (value == null) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);

        RBlockingDeque<T> blockingDeque = redissonClient.getBlockingDeque(cacheKey);
        RDelayedQueue<T> delayedQueue = redissonClient.getDelayedQueue(blockingDeque);
        // The value waits in the delayed queue for delay units of timeUnit before it becomes
        // visible to getDelayQueue.
        delayedQueue.offer(value, delay, timeUnit);
        return true;
    }

    @Override
    public <T> T getDelayQueue(Cache cache, String key) {
        if (cache.getType() != Cache.CacheType.DQ) {
            throw new IllegalArgumentException("expected DQ found " + cache.getType());
        }
        String cacheKey = this.getCacheKey(cache, key);

        RBlockingDeque<T> blockingDeque = redissonClient.getBlockingDeque(cacheKey);
        // Taking the delayed queue makes this process move due elements into the deque, so a
        // consumer that never added (or a restarted one) still receives them.
        redissonClient.getDelayedQueue(blockingDeque);
        // poll does not wait: it returns null when no element is due yet.
        return blockingDeque.poll();
    }

    @Override
    public <T> boolean removeDelayedQueue(Cache cache, String key, T value) {
        if (cache.getType() != Cache.CacheType.DQ) {
            throw new IllegalArgumentException("expected DQ found " + cache.getType());
        }
        if (value == null) {
            throw new IllegalArgumentException("values can not be null! ");
        }
        String cacheKey = this.getCacheKey(cache, key);

        RBlockingDeque<Object> blockingDeque = redissonClient.getBlockingDeque(cacheKey);
        RDelayedQueue<Object> delayedQueue = redissonClient.getDelayedQueue(blockingDeque);
        // The result comes straight from the delayed queue's remove, so false means the value was
        // not found there.
        return delayedQueue.remove(value);
    }
}
