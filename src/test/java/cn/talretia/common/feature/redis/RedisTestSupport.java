/*
 * Base class for the Redis tests. It builds one Lettuce factory and two templates before a test
 * class runs, deletes every key containing "TEST_" after each test, and destroys the factory after
 * the last test. The fields are static so that the static @BeforeAll method can set them and
 * subclass instance fields can read them.
 */
package cn.talretia.common.feature.redis;

import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Templates configured as an application configures them, on the Redis at 127.0.0.1:6379.
 */
abstract class RedisTestSupport {

    /**
     * Cache definitions the subclasses import statically. Expiration 0 leaves keys without an
     * expiry, and auto-renew decides whether a later write resets the expiry.
     */
    enum C implements Cache {
        TEST_RENEW_V(60, true), TEST_PLAIN_V(0, false), TEST_RENEW_S(60, true), TEST_FIXED_S(60, false),
        TEST_S(0, false), TEST_Z(0, false), TEST_L(0, false), TEST_H(0, false), TEST_G(60, false), TEST_DQ(0, false),
        TEST_FIXED_Z(60, false);

        private final long expiration;
        private final boolean autoRenew;

        C(long expiration, boolean autoRenew) {
            this.expiration = expiration;
            this.autoRenew = autoRenew;
        }

        @Override
        public Long getExpiration() {
            return expiration;
        }

        @Override
        public Boolean getAutoRenew() {
            return autoRenew;
        }
    }

    static LettuceConnectionFactory factory;
    static RedisTemplate<String, Object> template;
    static StringRedisTemplate stringTemplate;

    @BeforeAll
    static void connect() {
        factory = new LettuceConnectionFactory("127.0.0.1", 6379);
        factory.afterPropertiesSet();
        factory.start();
        template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        // String keys and hash keys with JSON values match how the example program wires its
        // template.
        template.setKeySerializer(RedisSerializer.string());
        template.setHashKeySerializer(RedisSerializer.string());
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        template.setHashValueSerializer(new GenericJackson2JsonRedisSerializer());
        template.afterPropertiesSet();
        stringTemplate = new StringRedisTemplate(factory);
    }

    @AfterEach
    void removeKeys() {
        // The pattern also matches tenant-prefixed keys such as "T1:TEST_TENANT_V:k", so those are
        // removed too. Redis KEYS walks the whole keyspace of the server.
        Set<String> keys = stringTemplate.keys("*TEST_*");
        // delete is skipped when nothing matched.
        if (keys != null && !keys.isEmpty()) {
            stringTemplate.delete(keys);
        }
    }

    @AfterAll
    static void close() {
        factory.destroy();
    }

    /**
     * Each call returns a new helper over the shared templates.
     */
    static RedisTemplateStrange helper() {
        return new RedisTemplateStrange(template, stringTemplate);
    }
}
