/*
 * Checks that a TenantCache prefix follows the tenant set on the TenantIdResolver bean. With
 * tenant "t1" the prefix is the upper-cased tenant, then the constant name, then ":". With no
 * tenant it is just the name and ":". The string template reads the raw key to show where the
 * helper actually wrote.
 */
package cn.talretia.common.feature.redis;

import static org.junit.jupiter.api.Assertions.*;

import cn.talretia.common.support.SpringContextUtils;
import cn.talretia.common.support.hibernate.tenant.TenantIdResolver;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TenantCacheTest extends RedisTestSupport {

    enum T implements TenantCache {
        TEST_TENANT_V;

        @Override
        public Long getExpiration() {
            return 0L;
        }

        @Override
        public Boolean getAutoRenew() {
            return false;
        }
    }

    @Test
    void prefixFollowsCurrentTenant() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SpringContextUtils.class, TenantIdResolver.class)) {
            TenantIdResolver resolver = context.getBean(TenantIdResolver.class);
            RedisTemplateStrange redis = helper();
            try {
                resolver.setCurrentTenant("t1");
                assertEquals("T1:TEST_TENANT_V:", T.TEST_TENANT_V.getPrefix());
                redis.vsPut(T.TEST_TENANT_V, "k", "a");
                // Reading the full key directly proves that vsPut wrote under the tenant prefix as
                // a plain string.
                assertEquals("a", stringTemplate.opsForValue().get("T1:TEST_TENANT_V:k"));
            } finally {
                // Clearing the tenant in finally keeps "t1" from leaking into the checks below.
                resolver.setCurrentTenant(null);
            }
            assertEquals("TEST_TENANT_V:", T.TEST_TENANT_V.getPrefix());
            // Without a tenant the key is "TEST_TENANT_V:k", which was never written, so the read
            // is null.
            assertNull(redis.vsGet(T.TEST_TENANT_V, "k"));
        }
    }
}
