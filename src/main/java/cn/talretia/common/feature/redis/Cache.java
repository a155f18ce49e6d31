/*
 * Describes enum-based cache definitions whose constant names end in a type suffix: for example,
 * ORDER_H has type H and prefix "ORDER_H:". A suffix that is not a CacheType makes getType throw.
 */
package cn.talretia.common.feature.redis;

import cn.talretia.common.utils.StringUtilPlus;

/**
 * 缓存基类
 * 缓存基类一律用enum
 */
public interface Cache {
    enum CacheType {
        V, L, S, Z, H, G, DQ
    }

    default CacheType getType() {
        return CacheType.valueOf(StringUtilPlus.substringAfterLast(name(), "_"));
    }

    default String getPrefix() {
        return name().concat(":");
    }

    Long getExpiration();

    Boolean getAutoRenew();

    String name();
}
