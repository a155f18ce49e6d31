/*
 * Pairs a DTO field with a Redis SORT pattern. "#" means the element itself; a hash cache gives
 * prefix*->field, such as USER_H:*->age; other caches give prefix*.
 */
package cn.talretia.common.feature.redis;

public class SortKV {

    private final String dtoField;
    private final String redisKey;

    /**
     * 用元素自身排序
     *
     * @param dtoField 要排序的基础数据字段
     */
    public SortKV(String dtoField) {
        this.dtoField = dtoField;
        this.redisKey = "#";
    }

    public SortKV(String dtoField, Cache redisCache) {
        this.dtoField = dtoField;
        if (redisCache.getType() == Cache.CacheType.H) {
            this.redisKey = redisCache.getPrefix() + "*->" + dtoField;
        } else {
            this.redisKey = redisCache.getPrefix() + "*";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SortKV sortKV = (SortKV) o;

        // Only redisKey counts, so two non-hash SortKVs on the same cache are equal even when
        // their dtoFields differ.
        return redisKey.equals(sortKV.redisKey);
    }

    @Override
    public int hashCode() {
        return redisKey.hashCode();
    }

    public String getDtoField() {
        return dtoField;
    }

    public String getRedisKey() {
        return redisKey;
    }
}
