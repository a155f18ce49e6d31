/*
 * Empty shared repository interface; @NoRepositoryBean keeps Spring Data from instantiating it as
 * a bean.
 */
package cn.talretia.common.support.hibernate.persistence.dao;

import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

@NoRepositoryBean
public interface BaseDaoPlus<T, ID> extends Repository<T, ID> {
    
}
