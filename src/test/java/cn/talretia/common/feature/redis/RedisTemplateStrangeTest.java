/*
 * Exercises the blocking Redis helper on the live server. The tests cover value round trips with
 * time to live, auto-renew against fixed expiry, key order in multi-get, score ranges with paging
 * on a sorted set, sorting a list by hash fields with projected fields, refusal of empty input,
 * hash increments and geo writes. The helper wraps the support class's shared templates, and keys
 * are deleted after each test.
 */
package cn.talretia.common.feature.redis;

import static cn.talretia.common.feature.redis.RedisTestSupport.C.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.geo.Point;

class RedisTemplateStrangeTest extends RedisTestSupport {

    private final RedisTemplateStrange redis = helper();

    @Test
    void valueRoundTripCarriesTimeToLive() {
        redis.vPut(TEST_RENEW_V, "k", "hello");
        assertEquals("hello", redis.vGet(TEST_RENEW_V, "k"));
        long ttl = redis.getRemainSecond(TEST_RENEW_V, "k");
        // The remaining time is in whole seconds, from 1 up to TEST_RENEW_V's expiration of 60.
        assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
        assertThrows(IllegalArgumentException.class, () -> redis.vGet(TEST_S, "k"));
    }

    @Test
    void autoRenewResetsTimeToLiveFixedExpiryKeepsIt() {
        for (C cache : List.of(TEST_RENEW_S, TEST_FIXED_S)) {
            redis.sPut(cache, "k", "a");
            assertTrue(redis.getRemainSecond(cache, "k") > 5);
            // The raw template reaches the same key as the helper by joining the cache prefix and
            // the key.
            template.expire(cache.getPrefix() + "k", 5, TimeUnit.SECONDS);
            redis.sPut(cache, "k", "b");
            long ttl = redis.getRemainSecond(cache, "k");
            // The second add resets the expiry to 60 only where auto-renew is on; the fixed cache
            // keeps its 5 or less.
            assertEquals(cache.getAutoRenew(), ttl > 5, cache + " ttl " + ttl);
        }
        redis.vPut(TEST_PLAIN_V, "k", "a");
        // A cache with expiration 0 leaves the key without an expiry, so Redis reports -1; a key
        // that does not exist reports -2.
        assertEquals(-1L, redis.getRemainSecond(TEST_PLAIN_V, "k"));
        assertEquals(-2L, redis.getRemainSecond(TEST_PLAIN_V, "missing"));
    }

    @Test
    void multiGetFollowsKeyOrder() {
        String[] keys = {"m0", "m1", "m2", "m3", "m4", "m5"};
        List<String> values = List.of("val0", "val1", "val2", "val3", "val4", "val5");
        for (int i = 0; i < keys.length; i++) {
            redis.vPut(TEST_PLAIN_V, keys[i], values.get(i));
            redis.vsPut(TEST_RENEW_V, keys[i], values.get(i));
        }
        assertEquals(values, redis.vMultiGet(TEST_PLAIN_V, keys));
        assertEquals(values, redis.vsMultiGet(TEST_RENEW_V, keys));
    }

    @Test
    void zGetByScoreBoundsAndPaging() {
        // Members m1 to m4 get scores 1 to 4.
        for (int i = 1; i <= 4; i++) {
            redis.zPut(TEST_Z, "k", "m" + i, i);
        }
        Pageable all = PageRequest.of(0, 10);
        // Null bounds mean no limit, so all four members come back in ascending order.
        assertEquals(List.of("m1", "m2", "m3", "m4"), z(false, null, false, null, all, true));
        assertEquals(List.of("m2", "m3"), z(true, 2.0, true, 3.0, all, true));
        // Both bounds are exclusive, so (2, 4) keeps only m3.
        assertEquals(List.of("m3"), z(false, 2.0, false, 4.0, all, true));
        // Descending order is m4, m3, m2, m1; page 1 of size 2 holds m2, m1.
        assertEquals(List.of("m2", "m1"), z(true, null, true, null, PageRequest.of(1, 2), false));
        // The exclusive minimum 1 leaves m2, m3, m4; page 1 of size 1 is m3.
        assertEquals(List.of("m3"), z(false, 1.0, true, null, PageRequest.of(1, 1), true));
    }

    /**
     * Copying into an ArrayList lets the result compare with a List whatever collection type the
     * helper returns.
     */
    private List<Object> z(boolean inMin, Double min, boolean inMax, Double max, Pageable page, boolean asc) {
        return new ArrayList<>(redis.zGetByScore(TEST_Z, "k", inMin, min, inMax, max, page, asc));
    }

    @Test
    void sortKeyByHashField() {
        redis.lRightPush(TEST_L, "ids", 1, 2, 3);
        redis.hsPutAll(TEST_H, "1", Map.of("name", "carl", "age", "30"));
        redis.hsPutAll(TEST_H, "2", Map.of("name", "anna", "age", "4"));
        redis.hsPutAll(TEST_H, "3", Map.of("name", "bert", "age", "12"));
        // "id" projects the list element itself, and ("name", TEST_H) projects that field from the
        // element's hash.
        List<SortKV> fields = List.of(new SortKV("id"), new SortKV("name", TEST_H));

        // The sort is numeric because alpha is false: ages 4, 12, 30 give ids 2, 3, 1, and the
        // first page of 2 is ids 2 and 3. An alphabetic sort would have put "4" last.
        List<Object> byAge = redis.sortKey(TEST_L, "ids", TEST_H, PageRequest.of(0, 2, Sort.by("age")), false, fields);
        assertEquals(List.of(Map.of("id", "2", "name", "anna"), Map.of("id", "3", "name", "bert")), byAge);

        // Names in alphabetic descending order are carl, bert, anna; page 1 of size 1 is bert, id
        // 3.
        List<Object> byName = redis.sortKey(TEST_L, "ids", TEST_H, PageRequest.of(1, 1, Sort.by(Sort.Direction.DESC, "name")), true, fields);
        assertEquals(List.of(Map.of("id", "3", "name", "bert")), byName);

        // With no hash cache, the list elements themselves are sorted, descending 3, 2, 1, and the
        // first page of 2 is 3 and 2.
        assertEquals(List.of(Map.of("id", "3"), Map.of("id", "2")), redis.sortKey(TEST_L, "ids", null, PageRequest.of(0, 2, Sort.by(Sort.Direction.DESC, "x")), false, List.of(new SortKV("id"))));
        // A cache the test uses for hashes is refused as the list to sort.
        assertThrows(IllegalArgumentException.class, () -> redis.sortKey(TEST_H, "ids", null, PageRequest.of(0, 1), false, fields));
    }

    @Test
    void emptyInputRefused() {
        // Calls with no keys, members or fields are each refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> redis.vMultiGet(TEST_PLAIN_V));
        assertThrows(IllegalArgumentException.class, () -> redis.sPut(TEST_S, "k"));
        assertThrows(IllegalArgumentException.class, () -> redis.hRemove(TEST_H, "k"));
    }

    @Test
    void hashIncrementAndGeo() {
        assertEquals(3L, redis.hIncrement(TEST_H, "k", "n", 3L));
        // Increments add up on the same field: 3 then 2 gives 5.
        assertEquals(5L, redis.hIncrement(TEST_H, "k", "n", 2L));
        assertEquals(1.5, redis.hIncrement(TEST_H, "k", "d", 1.5));

        redis.gPutAll(TEST_G, "k", Map.of("a", new Point(116.4, 39.9), "b", new Point(121.5, 31.2)));
        // Positions come back in the order the members were asked for, so index 1 is "b".
        List<Point> points = template.opsForGeo().position(TEST_G.getPrefix() + "k", "a", "b");
        assertEquals(121.5, points.get(1).getX(), 0.001);
        // TEST_G has expiration 60, so the geo write also sets a time to live.
        assertTrue(redis.getRemainSecond(TEST_G, "k") > 0);
    }
}
