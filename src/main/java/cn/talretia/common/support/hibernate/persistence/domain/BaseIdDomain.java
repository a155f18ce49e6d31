/*
 * Mapped superclass holding the primary key of type PK, which the generator registered under
 * IdGenConstant.NAME supplies when the entity is persisted.
 */
package cn.talretia.common.support.hibernate.persistence.domain;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

/**
 * 实体主键基类，主键由实体声明的IdGenConstant.NAME生成器生成
 *
 * @param <PK> 主键类型
 */
@MappedSuperclass
public abstract class BaseIdDomain<PK extends Serializable> implements Serializable {

    private static final long serialVersionUID = -1622411727419386458L;

    @Id
    @GeneratedValue(generator = IdGenConstant.NAME)
    private PK id;

    public PK getId() {
        return id;
    }

    public void setId(final PK id) {
        this.id = id;
    }
}
