/*
 * Generic serializable base for transfer objects, carrying an identifier of type PK, an Integer
 * version and creator and updater audit fields of type U with LocalDateTime stamps. PK is bounded
 * to Serializable so the id can always be serialized. U is unbounded, so if a non-serializable
 * user object is set, Java serialization fails at runtime.
 */
package cn.talretia.common.model;

import java.io.Serializable;
import java.time.LocalDateTime;

public class BaseDto<U, PK extends Serializable> implements Serializable {

    private static final long serialVersionUID = 4456551000041423402L;

    private PK id;

    /**
     * Integer rather than int, so null can mean that no version has been set yet.
     */
    private Integer version;

    private U createdBy;

    /**
     * LocalDateTime carries no zone, so the zone these stamps refer to is decided by whoever sets
     * them.
     */
    private LocalDateTime createTime;

    private U updateBy;

    private LocalDateTime updateTime;

    public PK getId() {
        return id;
    }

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

    public void setId(final PK id) {
        this.id = id;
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
