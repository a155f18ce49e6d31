/*
 * Chooses the data source for each connection from the key on top of
 * DynamicDataSourceContextHolder, falling back to the key given at construction.
 */
package cn.talretia.common.support.spring.data;

import cn.talretia.common.support.spring.aop.dds.DynamicDataSourceContextHolder;
import cn.talretia.common.utils.StringUtilPlus;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicRoutingDataSource extends AbstractRoutingDataSource {

    private final String defaultKey;

    public DynamicRoutingDataSource(String defaultKey) {
        this.defaultKey = defaultKey;
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // AbstractRoutingDataSource looks this key up among its configured target data sources on
        // each connection request.
        return StringUtilPlus.defaultString(DynamicDataSourceContextHolder.peek(), defaultKey);
    }
}
