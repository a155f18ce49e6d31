/*
 * Runs the reactive Redis helper against the live server from the shared support class.
 * StepVerifier subscribes to each result and checks the emitted values and completion. Where a
 * write must finish before a later read, it is forced with block(), because a reactive call does
 * nothing until it is subscribed. Keys are cleared after each test by the inherited cleanup.
 */
package cn.talretia.common.feature.redis;

import static cn.talretia.common.feature.redis.RedisTestSupport.C.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;

import reactor.test.StepVerifier;

class ReactiveRedisTemplateStrangeTest extends RedisTestSupport {

    private final ReactiveRedisTemplateStrange redis = new ReactiveRedisTemplateStrange(
            new ReactiveRedisTemplate<>(factory, RedisSerializationContext.<String, Object>newSerializationContext(RedisSerializer.string())
                    .value(new GenericJackson2JsonRedisSerializer()).hashValue(new GenericJackson2JsonRedisSerializer()).build()),
            new ReactiveStringRedisTemplate(factory));

    @Test
    void valueRoundTripCarriesTimeToLive() {
        // vPut emits true once the value is stored.
        StepVerifier.create(redis.vPut(TEST_RENEW_V, "k", "hello")).expectNext(true).verifyComplete();
        StepVerifier.create(redis.vGet(TEST_RENEW_V, "k")).expectNext("hello").verifyComplete();
        // The remaining time arrives as a Duration, bounded by the cache's expiration of 60.
        StepVerifier.create(redis.getRemainSecond(TEST_RENEW_V, "k"))
                .assertNext(ttl -> assertTrue(ttl.getSeconds() > 0 && ttl.getSeconds() <= 60, "ttl " + ttl)).verifyComplete();
        // The test's set operations use TEST_S, and a value read against it throws at call time,
        // before any Mono is returned.
        assertThrows(IllegalArgumentException.class, () -> redis.vGet(TEST_S, "k"));
    }

    @Test
    void autoRenewResetsTimeToLiveFixedExpiryKeepsIt() {
        // Each round: the first add emits 1 and sets a 60-second expiry. The expiry is then cut to
        // 5 directly. The second add emits 1 again. Only the auto-renew cache ends above 5.
        for (C cache : List.of(TEST_RENEW_S, TEST_FIXED_S)) {
            StepVerifier.create(redis.sPut(cache, "k", "a")).expectNext(1L).verifyComplete();
            assertTrue(stringTemplate.getExpire(cache.getPrefix() + "k") > 5, cache.name());
            stringTemplate.expire(cache.getPrefix() + "k", Duration.ofSeconds(5));
            StepVerifier.create(redis.sPut(cache, "k", "b")).expectNext(1L).verifyComplete();
            assertEquals(cache.getAutoRenew(), stringTemplate.getExpire(cache.getPrefix() + "k") > 5, cache.name());
        }
    }

    @Test
    void multiGetFollowsKeyOrder() {
        String[] keys = {"m0", "m1", "m2", "m3", "m4", "m5"};
        List<String> values = List.of("val0", "val1", "val2", "val3", "val4", "val5");
        for (int i = 0; i < keys.length; i++) {
            // block() waits for each write so that every key exists before the multi-get.
            redis.vPut(TEST_PLAIN_V, keys[i], values.get(i)).block();
            redis.vsPut(TEST_RENEW_V, keys[i], values.get(i)).block();
        }
        // copyOf only matches the Mono's List<Object> element type for expectNext; the elements
        // are still compared in key order.
        StepVerifier.create(redis.vMultiGet(TEST_PLAIN_V, keys)).expectNext(List.<Object>copyOf(values)).verifyComplete();
        StepVerifier.create(redis.vsMultiGet(TEST_RENEW_V, keys)).expectNext(values).verifyComplete();
    }

    @Test
    void expiringWritesAnswerTheCommandsOwnResult() {
        // With "to" already holding a member, moving an absent member emits false. zPut emits true
        // for a new member and false when it only changes the score. lRightPush with nothing to
        // push emits 0. Each value is the write command's own result.
        redis.sPut(TEST_FIXED_S, "to", "a").block();
        StepVerifier.create(redis.sMove(TEST_FIXED_S, "from", TEST_FIXED_S, "to", "missing")).expectNext(false).verifyComplete();
        StepVerifier.create(redis.zPut(TEST_FIXED_Z, "k", "m", 1)).expectNext(true).verifyComplete();
        StepVerifier.create(redis.zPut(TEST_FIXED_Z, "k", "m", 2)).expectNext(false).verifyComplete();
        StepVerifier.create(redis.lRightPush(TEST_L, "k")).expectNext(0L).verifyComplete();
    }

    @Test
    void plainStringHashReadsBack() {
        // The string template stores plain strings, so "0150" keeps its leading zero.
        Map<String, String> map = Map.of("lang", "Norsk", "city", "Oslo", "zip", "0150");
        redis.hsPutAll(TEST_H, "k", map).block();
        // Entries are collected into a map, so the comparison does not depend on the order of the
        // hash fields.
        assertEquals(map, redis.hsGetAll(TEST_H, "k").collectMap(Map.Entry::getKey, Map.Entry::getValue).block());
    }
}
