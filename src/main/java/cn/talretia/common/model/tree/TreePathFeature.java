package cn.talretia.common.model.tree;

import java.io.Serializable;

/**
 * <P>功能：为列表排序提供基本抽象数据结构 包含层级深度、父节点ID、全路径和排序</P>
 */
public interface TreePathFeature<ID extends Serializable> extends TreeFeature<ID> {

    /**
     * A slash-separated chain of IDs; the move strategy derives depth from its segment count.
     */
    void setPath(String path);

    String getPath();

    void setDepth(Integer depth);

    Integer getDepth();

    void setSequence(Integer sequence);

    Integer getSequence();

}
