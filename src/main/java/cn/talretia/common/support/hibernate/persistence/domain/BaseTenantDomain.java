/*
 * Mapped superclass that adds a String tenant column to the audited BaseDomain fields, so each
 * entity extending it is stored and read per tenant.
 */
package cn.talretia.common.support.hibernate.persistence.domain;

import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

import org.hibernate.annotations.TenantId;

/**
 * 多租户实体基类，租户ID由Hibernate按TenantIdResolver填充并过滤
 *
 * @param <U>  创建人、修改人类型
 * @param <PK> 主键类型
 */
@MappedSuperclass
public abstract class BaseTenantDomain<U, PK extends Serializable> extends BaseDomain<U, PK> {

    private static final long serialVersionUID = -7853005128830429437L;

    @TenantId
    private String tenantId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }
}
