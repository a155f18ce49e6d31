/*
 * Node contract for closure-table main rows: the basic id and parent id plus a sibling sequence.
 */
package cn.talretia.common.model.tree;

import java.io.Serializable;

/**
 * <P>功能：为闭包表树的主表提供基本抽象数据结构 包含父节点ID和排序</P>
 */
public interface TreeClosureMainFeature<ID extends Serializable> extends TreeFeature<ID> {

    void setSequence(Integer sequence);

    Integer getSequence();

}
