/*
 * Supplies Hibernate entity identifiers by passing each generate call to a SnowflakeIdWorker bean,
 * which is fetched from the Spring context on the first call and kept in a field for later calls.
 */
package cn.talretia.common.support.hibernate.persistence.id;

import cn.talretia.common.support.SpringContextUtils;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * hibernate雪花算法ID生成器
 */
public class SnowFlakeIdGenerator implements IdentifierGenerator {

    private SnowflakeIdWorker snowflakeIdWorker;

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
        if (snowflakeIdWorker == null) {
            snowflakeIdWorker = SpringContextUtils.getBean(SnowflakeIdWorker.class);
        }
        return snowflakeIdWorker.nextId();
    }
}
