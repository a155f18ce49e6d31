package cn.talretia.common.feature.redis;

import static cn.talretia.common.feature.redis.RedisTestSupport.C.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;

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
                    .value(new GenericJackson2JsonRedisSerializer()).build()),
            new ReactiveStringRedisTemplate(factory));

    @Test
    void valueRoundTripCarriesTimeToLive() {
        StepVerifier.create(redis.vPut(ISSUE3_RENEW_V, "k", "hello")).expectNext(true).verifyComplete();
        StepVerifier.create(redis.vGet(ISSUE3_RENEW_V, "k")).expectNext("hello").verifyComplete();
        StepVerifier.create(redis.getRemainSecond(ISSUE3_RENEW_V, "k"))
                .assertNext(ttl -> assertTrue(ttl.getSeconds() > 0 && ttl.getSeconds() <= 60, "ttl " + ttl)).verifyComplete();
        assertThrows(IllegalArgumentException.class, () -> redis.vGet(ISSUE3_S, "k"));
    }

    @Test
    void autoRenewResetsTimeToLiveFixedExpiryKeepsIt() {
        for (C cache : List.of(ISSUE3_RENEW_S, ISSUE3_FIXED_S)) {
            StepVerifier.create(redis.sPut(cache, "k", "a")).expectNext(1L).verifyComplete();
            assertTrue(stringTemplate.getExpire(cache.getPrefix() + "k") > 5, cache.name());
            stringTemplate.expire(cache.getPrefix() + "k", Duration.ofSeconds(5));
            redis.sPut(cache, "k", "b").block();
            assertEquals(cache.getAutoRenew(), stringTemplate.getExpire(cache.getPrefix() + "k") > 5, cache.name());
        }
    }
}
