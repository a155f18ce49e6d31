/*
 * Runs three library features once from a main method. It builds a tree from a flat node list,
 * makes a prefixed snowflake-based number and reads its creation time back, then writes, reads,
 * inspects and deletes one Redis value. The Redis templates are wired by hand, so each
 * afterPropertiesSet call must follow its setters and come before first use.
 */
package cn.talretia.common.example;

import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.feature.redis.RedisTemplateStrange;
import cn.talretia.common.model.tree.TreeFeatureDto;
import cn.talretia.common.support.NumberGenHelper;
import cn.talretia.common.support.hibernate.persistence.id.SnowflakeIdWorker;
import cn.talretia.common.utils.TreeUtilPlus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Uses the library as a caller would: a tree, a snowflake number and a Redis value (127.0.0.1:6379).
 */
public class Example {

    /**
     * Cache definition with an expiration of 60 and auto-renew off. The helper calls below take it
     * to build the key and the time to live.
     */
    enum ExampleCache implements Cache {
        EXAMPLE_V;

        @Override
        public Long getExpiration() {
            return 60L;
        }

        @Override
        public Boolean getAutoRenew() {
            return false;
        }
    }

    /**
     * Minimal tree node with Long ids; initTree fills children. toString prints the name followed
     * by its children list, so nesting shows as brackets, and a node whose children stayed null
     * prints only its name.
     */
    static class Node implements TreeFeatureDto<Node, Long> {
        private Long id;
        private Long parentId;
        private final String name;
        private List<Node> children;

        Node(Long id, Long parentId, String name) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
        }

        public void setId(Long id) { this.id = id; }
        public Long getId() { return id; }
        public void setParentId(Long parentId) { this.parentId = parentId; }
        public Long getParentId() { return parentId; }
        public List<Node> getChildren() { return children; }
        public void setChildren(List<Node> children) { this.children = children; }

        @Override
        public String toString() {
            return name + (children == null ? "" : children.toString());
        }
    }

    public static void main(String[] args) {
        // Parent id 0 marks the root. TreeTest shows initTree returning only such nodes at the top
        // level and clearing their parent id.
        List<Node> nodes = new ArrayList<>(List.of(new Node(1L, 0L, "root"), new Node(2L, 1L, "a"), new Node(3L, 1L, "b"), new Node(4L, 2L, "a1")));
        System.out.println("tree: " + TreeUtilPlus.initTree(nodes));

        SnowflakeIdWorker worker = new SnowflakeIdWorker(1, 2);
        NumberGenHelper numberGenHelper = new NumberGenHelper("NO", worker);
        // The function turns the generated long into text, and the helper puts its "NO" prefix in
        // front.
        String number = numberGenHelper.incubateLongNumber(Object::toString);
        // substring(2) drops the two-character "NO" prefix so that only the snowflake digits are
        // decoded back into a time.
        System.out.println("number: " + number + ", made at " + numberGenHelper.snowflakeIdDecrypt(number.substring(2)).getTime());

        LettuceConnectionFactory factory = new LettuceConnectionFactory("127.0.0.1", 6379);
        // The factory must be initialised before any template built on it runs a command.
        factory.afterPropertiesSet();
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(factory);
        redisTemplate.setKeySerializer(RedisSerializer.string());
        // Keys are plain strings and values are JSON, so the string "hello" comes back as a
        // String.
        redisTemplate.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        redisTemplate.afterPropertiesSet();
        // Both templates share the one factory, so they see the same keys.
        RedisTemplateStrange redis = new RedisTemplateStrange(redisTemplate, new StringRedisTemplate(factory));
        redis.vPut(ExampleCache.EXAMPLE_V, "greeting", "hello");
        // The remaining seconds cannot exceed the cache's expiration of 60.
        System.out.println("redis: " + redis.vGet(ExampleCache.EXAMPLE_V, "greeting") + ", ttl " + redis.getRemainSecond(ExampleCache.EXAMPLE_V, "greeting") + "s");
        // Deleting the key and destroying the factory let the next run start from an empty key and
        // release the connections.
        redis.removeKey(ExampleCache.EXAMPLE_V, "greeting");
        factory.destroy();
    }
}
