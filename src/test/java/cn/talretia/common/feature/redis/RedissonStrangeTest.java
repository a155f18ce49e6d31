/*
 * Tests delay queues backed by a Redisson client. A value can be read only after its delay, a
 * pending value can be removed only once, and a client that never added anything still receives a
 * value that is due. The plain template helper refuses all three delay-queue calls. Each test
 * creates its own Redisson client to the same server and shuts it down afterwards.
 */
package cn.talretia.common.feature.redis;

import static cn.talretia.common.feature.redis.RedisTestSupport.C.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.talretia.common.exception.BusinessException;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

class RedissonStrangeTest extends RedisTestSupport {

    @Test
    void delayedValueArrivesAfterItsDelay() throws InterruptedException {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        RedissonClient client = Redisson.create(config);
        try {
            RedissonStrange redis = new RedissonStrange(template, stringTemplate, client);
            assertTrue(redis.addDelayQueue(TEST_DQ, "q", "soon", TimeUnit.MILLISECONDS, 500));
            assertTrue(redis.addDelayQueue(TEST_DQ, "q", "late", TimeUnit.MINUTES, 5));
            // Right after adding, neither value is due, so the read returns null.
            assertNull(redis.getDelayQueue(TEST_DQ, "q"));
            Object value = null;
            // Polls every 100 ms, up to 50 times or about 5 seconds, until the 500 ms value
            // arrives.
            for (int i = 0; i < 50 && value == null; i++) {
                Thread.sleep(100);
                value = redis.getDelayQueue(TEST_DQ, "q");
            }
            assertEquals("soon", value);
            // "late" is still pending, so the first removal succeeds and the second finds nothing.
            assertTrue(redis.removeDelayedQueue(TEST_DQ, "q", "late"));
            assertFalse(redis.removeDelayedQueue(TEST_DQ, "q", "late"));
            // TEST_L is refused as a delay-queue cache with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> redis.getDelayQueue(TEST_L, "q"));
        } finally {
            client.shutdown();
        }
    }

    @Test
    void consumerThatNeverAddedReceivesDueValue() throws InterruptedException {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        RedissonClient producer = Redisson.create(config);
        new RedissonStrange(template, stringTemplate, producer).addDelayQueue(TEST_DQ, "orders", "order-1004", TimeUnit.SECONDS, 1);
        // The producer is shut down before the consumer exists, so delivery has to come from what
        // was stored in Redis.
        producer.shutdown();
        RedissonClient consumer = Redisson.create(config);
        try {
            RedissonStrange redis = new RedissonStrange(template, stringTemplate, consumer);
            Object value = null;
            // Up to 30 polls, about 3 seconds, cover the 1-second delay.
            for (int i = 0; i < 30 && value == null; i++) {
                Thread.sleep(100);
                value = redis.getDelayQueue(TEST_DQ, "orders");
            }
            assertEquals("order-1004", value);
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void plainTemplateHelperRefusesDelayQueues() {
        RedisTemplateStrange redis = helper();
        // A helper built without a Redisson client throws BusinessException for delay-queue calls.
        assertThrows(BusinessException.class, () -> redis.addDelayQueue(TEST_DQ, "q", "v", TimeUnit.SECONDS, 1));
        assertThrows(BusinessException.class, () -> redis.getDelayQueue(TEST_DQ, "q"));
        assertThrows(BusinessException.class, () -> redis.removeDelayedQueue(TEST_DQ, "q", "v"));
    }
}
