package cn.talretia.common.support.hibernate.persistence.dao.impl;

import cn.talretia.common.support.hibernate.persistence.dao.BaseDaoPlus;

import jakarta.persistence.EntityManager;

import java.io.Serializable;

import org.springframework.data.jpa.provider.PersistenceProvider;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

/**
 * Repository基类
 *
 * @param <T> 实体类
 * @param <ID> 实体主键类型
 */
public class BaseDaoImpl<T, ID extends Serializable> extends SimpleJpaRepository<T, ID> implements BaseDaoPlus<T, ID> {

    /**
     * Kept alongside the superclass copies so that subclass methods can reach entity info, the
     * EntityManager and the provider.
     */
    private final JpaEntityInformation<T, ?> entityInformation;
    private final EntityManager em;
    private final PersistenceProvider provider;

    /**
     * Creates a new {@link SimpleJpaRepository} to manage objects of the given {@link JpaEntityInformation}.
     *
     * @param entityInformation must not be {@literal null}.
     * @param entityManager must not be {@literal null}.
     */
    public BaseDaoImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.entityInformation = entityInformation;
        this.em = entityManager;
        // The provider is resolved once here from the EntityManager, so each call does not have to
        // detect it again.
        this.provider = PersistenceProvider.fromEntityManager(entityManager);
    }
}
