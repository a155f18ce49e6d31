package cn.talretia.common.model.tree;

import java.io.Serializable;

/**
 * <P>功能：为列表排序提供基本抽象数据结构 包含父节点ID</P>
 */
public interface TreeFeature<ID extends Serializable> {

    void setId(ID id);

    ID getId();

    void setParentId(ID parentId);

    /**
     * The move checks call equals on this value, so it must not be null.
     */
    ID getParentId();

}
