/*
 * Serializable type with no fields or methods of its own, so its instances carry no data.
 */
package cn.talretia.common.feature.express;

import java.io.Serializable;

/**
 * 物流轨迹查询结果，由ExpressHelper的实现填充
 */
public class TraceDto implements Serializable {

    private static final long serialVersionUID = -5217043566285069315L;
}
