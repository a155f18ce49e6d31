/*
 * Moves a node under a new parent in a materialised-path tree, where each node stores a
 * '/'-separated path of ids and a depth. treeMove checks the depth limit, self-parenting, subtree
 * membership and sibling parents. It then rewrites the moving node's parent, path, depth and
 * sequence in place. It also rewrites each descendant's path by replacing the old path prefix, and
 * shifts the new siblings' sequences. Nothing is persisted here; the caller saves the changed
 * objects.
 */
package cn.talretia.common.model.tree;

import cn.talretia.common.exception.BusinessException;
import cn.talretia.common.utils.StringUtilPlus;
import cn.talretia.common.utils.TreeUtilPlus;

import java.io.Serializable;
import java.util.List;

import org.springframework.lang.NonNull;

/**
 * <P>功能：提供节点移动方法 快速操作树移动节点</P>
 */
public class TreePathStrategy<T extends TreePathFeature<ID>, ID extends Serializable> extends TreeStrategy {

    private final int maxDepth;

    public TreePathStrategy(int maxDepth) {
        // The limit is stored one lower, so constructing with 5 keeps 4. A parent must then have
        // depth below 4, and a moved descendant may reach depth 4 but not more.
        this.maxDepth = maxDepth - 1;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 基础方法 - 节点上下移动
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void treeMove(@NonNull T dragNode, @NonNull List<T> dragNodeChildList, int positionSequence, boolean positionTop, @NonNull T toParentNode, @NonNull List<T> positionSiblingList) throws BusinessException {
        //新父节点的ID、深度和路径
        ID parentId = toParentNode.getId() == null ? TreeUtilPlus.getRootParentId(toParentNode) : toParentNode.getId();
        // A parent without depth or path is treated as the root, at depth -1 with path "/".
        int depth = toParentNode.getDepth() == null ? ROOT_DEPTH : toParentNode.getDepth();
        String path = toParentNode.getPath() == null ? ROOT_PATH : toParentNode.getPath();

        //超出最大深度
        if (depth >= maxDepth) {
            throw new BusinessException(ERROR_MAX_DEPTH_LIMIT);
        }
        //自己转自己（父）
        if (parentId.equals(dragNode.getId())) {
            throw new BusinessException(ERROR_PARENT_CANT_BE_SELF);
        }
        //要移动的数据都需要是要移动节点的子孙（路径以其路径开头）
        for (T child : dragNodeChildList) {
            // Descendants are recognised by their path starting with the moving node's current
            // path.
            if (!StringUtilPlus.startsWith(child.getPath(), dragNode.getPath())) {
                throw new BusinessException(ERROR_CHILD_PARENT_NOT_MATCH);
            }
            //父不能成为要移动节点的子
            if (child.getId().equals(parentId)) {
                throw new BusinessException(ERROR_PARENT_CANT_BE_CHILD);
            }
        }
        //要排序的同级都需要有同一个父
        for (T sibling : positionSiblingList) {
            if (!sibling.getParentId().equals(parentId)) {
                throw new BusinessException(ERROR_SIBLING_PARENT_NOT_MATCH);
            }
        }

        String dragNodeOldPath = dragNode.getPath();
        dragNode.setParentId(parentId);
        dragNode.setPath(StringUtilPlus.join(path, dragNode.getId(), "/"));
        // The depth is recomputed from the new path as its segment count minus one, not taken from
        // the parent's depth.
        dragNode.setDepth(StringUtilPlus.split(dragNode.getPath(), "/").length - 1);
        dragNode.setSequence(positionTop ? positionSequence - 1 : positionSequence + 1);
        //修改其下子路径
        for (T child : dragNodeChildList) {
            // Swaps the old path prefix for the new one, which keeps the relative structure below
            // the moved node.
            child.setPath(StringUtilPlus.replace(child.getPath(), dragNodeOldPath, dragNode.getPath()));
            child.setDepth(StringUtilPlus.split(child.getPath(), "/").length - 1);
            //超出最大深度
            if (child.getDepth() > maxDepth) {
                throw new BusinessException(ERROR_MAX_DEPTH_LIMIT);
            }
        }
        //修改新父级下其他同级节点的排序
        positionSiblingList.forEach(sibling -> sibling.setSequence(positionTop ? sibling.getSequence() - 1 : sibling.getSequence() + 1));
    }
}
