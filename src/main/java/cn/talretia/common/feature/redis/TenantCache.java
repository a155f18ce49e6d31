/*
 * Prefixes cache keys with the current tenant: tenant t1 gives T1:ORDER_V:, while an empty or
 * default tenant keeps the plain ORDER_V: form. The resolver bean is looked up on every call.
 */
package cn.talretia.common.feature.redis;

import cn.talretia.common.support.SpringContextUtils;
import cn.talretia.common.support.hibernate.tenant.TenantIdResolver;
import cn.talretia.common.utils.StringUtilPlus;

/**
 * 按租户区分前缀的缓存基类
 * 缓存基类一律用enum
 */
public interface TenantCache extends Cache {

    @Override
    default String getPrefix() {
        TenantIdResolver tenantIdResolver = SpringContextUtils.getBean(TenantIdResolver.class);

        String tenantId = tenantIdResolver.resolveCurrentTenantIdentifier();
        if (StringUtilPlus.isEmpty(tenantId) || TenantIdResolver.DEFAULT_TENANT.equals(tenantId)) {
            return name().concat(":");
        } else {
            return tenantId.toUpperCase().concat(":").concat(name()).concat(":");
        }
    }
}
