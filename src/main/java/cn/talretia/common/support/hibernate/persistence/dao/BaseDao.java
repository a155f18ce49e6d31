package cn.talretia.common.support.hibernate.persistence.dao;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.ListQuerydslPredicateExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Repository基类
 *
 * @param <T> 实体类
 * @param <ID> 实体主键类型
 */
@NoRepositoryBean
public interface BaseDao<T, ID extends Serializable> extends JpaRepository<T, ID>, ListQuerydslPredicateExecutor<T>, BaseDaoPlus<T, ID> {
    
}
