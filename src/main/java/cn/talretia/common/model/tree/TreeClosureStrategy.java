/*
 * Moves a node under a new parent in a closure-table tree and computes the path rows the move
 * needs. The caller loads the moving node, its own path rows, the new parent's ancestor path rows
 * and the new parent's children, and passes them all to treeMove. treeMove first checks that every
 * list matches the stated parent and child ids. It then changes the moving node and its new
 * siblings in place. It returns new path rows only when the parent really changes, and an empty
 * list otherwise. Clearing the old paths and saving everything is left to the caller.
 */
package cn.talretia.common.model.tree;

import cn.talretia.common.exception.BusinessException;
import cn.talretia.common.utils.TreeUtilPlus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.ResolvableType;
import org.springframework.lang.NonNull;

/**
 * <P>功能：提供节点移动方法 快速操作树移动节点</P>
 */
public class TreeClosureStrategy<MAIN extends TreeClosureMainFeature<ID>, SUB extends TreeClosureSubFeature<ID>, ID extends Serializable> extends TreeStrategy {

    /**
     * Runtime class of the path-row type, needed to create new rows by reflection in treeMove.
     */
    private final Class<SUB> subClass;

    @SuppressWarnings("unchecked")
    public TreeClosureStrategy() {
        // Resolves the second type argument (SUB) from the concrete subclass's generic
        // declaration. The type arguments must therefore be bound by a subclass; if they are not,
        // resolve yields null and treeMove cannot create rows.
        this.subClass = (Class<SUB>) ResolvableType.forClass(getClass()).as(TreeClosureStrategy.class).getGeneric(1).resolve();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 基础方法 - 节点上下移动
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public List<SUB> treeMove(@NonNull MAIN dragNode, @NonNull List<SUB> dragNodeChildList, int positionSequence, boolean positionTop, @NonNull MAIN toParentNode, @NonNull List<SUB> toParentList, @NonNull List<MAIN> positionSiblingList) throws BusinessException {
        // A parent with no id stands for the root, so its parent id comes from TreeUtilPlus
        // instead.
        ID parentId = toParentNode.getId() == null ? TreeUtilPlus.getRootParentId(toParentNode) : toParentNode.getId();

        //自己转自己（父）
        if (parentId.equals(dragNode.getId())) {
            throw new BusinessException(ERROR_PARENT_CANT_BE_SELF);
        }

        //要移动的数据都需要是要移动节点为父的子
        for (SUB child : dragNodeChildList) {
            // Each row must start at the moving node, so the list is that node's subtree of path
            // rows.
            if (!child.getParentId().equals(dragNode.getId())) {
                throw new BusinessException(ERROR_CHILD_PARENT_NOT_MATCH);
            }
            //父不能成为要移动节点的子
            if (child.getDepth() != 0 && child.getChildId().equals(parentId)) {
                throw new BusinessException(ERROR_PARENT_CANT_BE_CHILD);
            }
        }
        //要排序的同级都需要有同一个父
        for (MAIN sibling : positionSiblingList) {
            if (!sibling.getParentId().equals(parentId)) {
                throw new BusinessException(ERROR_SIBLING_PARENT_NOT_MATCH);
            }
        }
        //toParentList的子都应该是新的父节点
        for (SUB parent : toParentList) {
            // Every row must end at the new parent, so the list is that parent's ancestor chain.
            if (!parent.getChildId().equals(parentId)) {
                throw new BusinessException(ERROR_PARENT_CHILD_NOT_MATCH);
            }
        }

        ID dragNodeOldParentId = dragNode.getParentId();
        dragNode.setParentId(parentId);
        dragNode.setSequence(positionTop ? positionSequence - 1 : positionSequence + 1);

        List<SUB> newChildPath = new ArrayList<>();
        // Moving within the same parent only reorders siblings, so no path rows are built.
        if (!parentId.equals(dragNodeOldParentId)) {
            //不同级移动 生成新的路径
            try {
                for (SUB parentPath : toParentList) {
                    for (SUB path : dragNodeChildList) {
                        // Builds the cross product of ancestor rows and subtree rows. For example,
                        // ancestors (P,P,0) and (R,P,1) combined with subtree rows (D,D,0) and
                        // (D,C,1) give rows at depths 1, 2, 2 and 3. The depth is the ancestor
                        // depth plus the subtree depth plus one, for the new parent-to-node edge.
                        SUB newPath = subClass.getConstructor().newInstance();
                        newPath.setParentId(parentPath.getParentId());
                        newPath.setChildId(path.getChildId());
                        newPath.setDepth(parentPath.getDepth() + path.getDepth() + 1);
                        newChildPath.add(newPath);
                    }
                }
                // The node's own depth-0 row is added once after the product.
                SUB selfPath = subClass.getConstructor().newInstance();
                selfPath.setParentId(dragNode.getId());
                selfPath.setChildId(dragNode.getId());
                selfPath.setDepth(0);
                newChildPath.add(selfPath);
            } catch (Exception e) {
                // Reflection failures, such as SUB lacking a public no-arg constructor, are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        //修改新父级下其他同级节点的排序
        positionSiblingList.forEach(sibling -> sibling.setSequence(positionTop ? sibling.getSequence() - 1 : sibling.getSequence() + 1));
        return newChildPath;
    }
}
