/*
 * Declares express-tracking lookups, either by carrier code plus tracking number or by tracking
 * number alone; both defaults throw BusinessException unless an implementation overrides them.
 */
package cn.talretia.common.feature.express;

import cn.talretia.common.exception.BusinessException;

public interface ExpressHelper {

    default TraceDto getExpressTraces(String expressCode, String trackingNo) throws BusinessException {
        throw new BusinessException("not support express trace!");
    }

    default TraceDto getExpressTraces(String trackingNo) throws BusinessException {
        throw new BusinessException("not support express trace!");
    }
}
