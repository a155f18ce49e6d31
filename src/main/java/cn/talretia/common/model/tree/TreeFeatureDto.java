package cn.talretia.common.model.tree;

import java.io.Serializable;
import java.util.List;

/**
 * <P>功能：为列表排序提供基本抽象数据结构 包含父节点ID和子节点</P>
 */
public interface TreeFeatureDto<T extends TreeFeatureDto<T, ID>, ID extends Serializable> extends TreeFeature<ID> {

    /**
     * Nested child nodes of the same type T, used for tree-shaped output.
     */
    List<T> getChildren();

    void setChildren(List<T> children);

}
