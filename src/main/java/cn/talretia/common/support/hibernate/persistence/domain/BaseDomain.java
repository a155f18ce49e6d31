/*
 * Mapped superclass adding an optimistic-lock version plus auditor and timestamp columns for
 * creation and last change to each entity extending it, on top of the id from BaseIdDomain.
 * AuditingEntityListener fills the four audit fields on persist and update, provided Spring Data
 * JPA auditing is enabled; auditor values of type U come from an AuditorAware bean.
 */
package cn.talretia.common.support.hibernate.persistence.domain;

import jakarta.persistence.EntityListeners;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Version;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * 实体基类：乐观锁版本及Spring Data审计字段
 *
 * @param <U>  创建人、修改人类型
 * @param <PK> 主键类型
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class BaseDomain<U, PK extends Serializable> extends BaseIdDomain<PK> {

    private static final long serialVersionUID = 3325409713364036217L;

    /**
     * JPA increments this on each update and fails an update that carries a stale value instead of
     * overwriting newer data, so a detached copy must keep the version it was read with.
     */
    @Version
    private Integer version;

    /**
     * createdBy and createTime are written when the entity is first persisted; the update pair is
     * written on every save, the first one included.
     */
    @CreatedBy
    private U createdBy;

    @CreatedDate
    private LocalDateTime createTime;

    @LastModifiedBy
    private U updateBy;

    @LastModifiedDate
    private LocalDateTime updateTime;

    public Integer getVersion() {
        return version;
    }

    public U getCreatedBy() {
        return createdBy;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public U getUpdateBy() {
        return updateBy;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setVersion(final Integer version) {
        this.version = version;
    }

    public void setCreatedBy(final U createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreateTime(final LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public void setUpdateBy(final U updateBy) {
        this.updateBy = updateBy;
    }

    public void setUpdateTime(final LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
