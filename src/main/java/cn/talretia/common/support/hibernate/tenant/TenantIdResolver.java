/*
 * Keeps the current tenant ID in a TransmittableThreadLocal and in the logging MDC, and gives it
 * to Hibernate as the tenant identifier resolver. TenantIdFilter calls setCurrentTenant when a
 * request starts and clearCurrentTenant when it ends. Between those calls Hibernate calls
 * resolveCurrentTenantIdentifier, which returns DEFAULT_TENANT when no tenant was set. The
 * customize method puts this instance into the Hibernate properties, which registers it. isRoot
 * decides root status from the logged-in user's authorities, not from the tenant ID it is given.
 */
package cn.talretia.common.support.hibernate.tenant;

import cn.talretia.common.model.spring.AuthorityDto;
import cn.talretia.common.model.spring.security.LoginUserDto;
import cn.talretia.common.utils.CurrentUserUtils;
import cn.talretia.common.utils.StringUtilPlus;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Map;
import java.util.Optional;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;

/**
 * 从请求中提取租户ID
 */
public class TenantIdResolver implements CurrentTenantIdentifierResolver<String>, HibernatePropertiesCustomizer {

    /**
     * 当无法获取到租户的时候返回
     */
    public static final String DEFAULT_TENANT = "unknown-error-data";

    public static final String TENANT_HEADER = "X-Tenant-Id";

    private static final String TENANT_LOG = "tenantId";

    private static final TransmittableThreadLocal<String> CURRENT_TENANT = new TransmittableThreadLocal<>();

    @Override
    public void customize(Map<String, Object> hibernateProperties) {
        hibernateProperties.put("hibernate.tenant_identifier_resolver", this);
    }

    /**
     * 在过滤器中设置当前租户ID
     *
     * @param currentTenant 当前租户ID
     */
    public void setCurrentTenant(String currentTenant) {
        // A tenant already stored in the logged-in user's extra info wins over the header value,
        // and the header is used only when that is empty. Example: header 'a' with login info 'b'
        // stores 'b'; header 'a' with no login value stores 'a'.
        String existsTenant = CurrentUserUtils.getExtInfoWithNull(TENANT_HEADER);
        if (StringUtilPlus.isEmpty(existsTenant)) {
            MDC.put(TENANT_LOG, currentTenant);
            TenantIdResolver.CURRENT_TENANT.set(currentTenant);
        } else {
            MDC.put(TENANT_LOG, existsTenant);
            TenantIdResolver.CURRENT_TENANT.set(existsTenant);
        }
    }

    /**
     * 请求结束时清除当前租户ID，线程复用时不带入上一个租户
     */
    public void clearCurrentTenant() {
        MDC.remove(TENANT_LOG);
        TenantIdResolver.CURRENT_TENANT.remove();
    }

    /**
     * 解析当前租户ID
     *
     * @return 当前租户的ID
     */
    @Override
    public String resolveCurrentTenantIdentifier() {
        // Outside a request, or after a null header was stored, the thread-local holds null, so
        // this returns DEFAULT_TENANT instead of null.
        return Optional.ofNullable(CURRENT_TENANT.get()).orElse(DEFAULT_TENANT);
    }

    /**
     * 是否验证现有会话中的租户是否匹配
     *
     * @return false 不验证
     */
    @Override
    public boolean validateExistingCurrentSessions() {
        // Returning false tells Hibernate not to check that an open current session belongs to the
        // tenant resolved now.
        return false;
    }

    @Override
    public boolean isRoot(String tenantId) {
        LoginUserDto loginUserDto = CurrentUserUtils.currentUserWithNull();
        if (loginUserDto == null) {
            return false;
        }
        // True when any authority equals TENANT_ADMIN, whatever tenantId is passed. With no
        // logged-in user the result is false.
        return loginUserDto.getAuthorities().stream()
                .map(AuthorityDto::getAuthority)
                .filter(authority -> authority.equals("TENANT_ADMIN"))
                .findFirst()
                .orElse(null) != null;
    }
}
