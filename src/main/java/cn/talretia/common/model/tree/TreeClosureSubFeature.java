package cn.talretia.common.model.tree;

/**
 * <P>功能：为闭包表树的路径表提供基本抽象数据结构 包含父节点ID、子节点ID和层级深度</P>
 */
public interface TreeClosureSubFeature<ID> {

    /**
     * One closure row holds ancestor, descendant and their distance, with 0 for a node's own row.
     */
    ID getParentId();

    void setParentId(ID parentId);

    ID getChildId();

    void setChildId(ID childId);

    Integer getDepth();

    void setDepth(Integer depth);

}
