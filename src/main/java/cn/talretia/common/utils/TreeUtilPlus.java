/*
 * Helpers for trees built from TreeFeature nodes. The root's sentinel parent id is found by
 * reflection from each node's declared ID type, and initTree uses that sentinel to pick the roots
 * and link each node to its children by id. flatTree and chainTree walk a built tree with an
 * explicit stack. hasCycle checks a flat list by grouping child ids under parent ids and searching
 * depth first. The methods share no state, but initTree changes the nodes it is given.
 */
package cn.talretia.common.utils;

import cn.talretia.common.model.tree.TreeFeature;
import cn.talretia.common.model.tree.TreeFeatureDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.springframework.core.ResolvableType;

public class TreeUtilPlus {

    /**
     * 获取父节点ID
     *  1.根节点父节点返回null
     *  2.非根节点父节点直接返回property
     *
     * @param instance .
     * @param <ID>     .
     * @return .
     */
    public static <ID extends Serializable> ID getParentId(TreeFeature<ID> instance) {
        // The sentinel depends on the ID type, so a String-keyed node gives null only for parent
        // id "" and a Long-keyed node only for 0L; a null parent id also comes back as null.
        Object rootParentId = getRootParentId(instance);
        if (rootParentId.equals(instance.getParentId())) {
            return null;
        } else {
            return instance.getParentId();
        }
    }

    /**
     * get root parentId
     *
     * @param instance .
     * @param <ID>     .
     * @return "" for String ids, 0L for Long ids; other id types are not supported
     */
    @SuppressWarnings("unchecked")
    public static <ID extends Serializable> ID getRootParentId(TreeFeature<ID> instance) {
        // Collects the interfaces declared by the instance's runtime class plus all their
        // superinterfaces, then takes the first whose raw class is TreeFeature; if there is none,
        // IllegalArgumentException is thrown.
        ResolvableType resolvableType = ResolvableType.forInstance(instance);
        ResolvableType[] interfaceArray = resolvableType.getInterfaces();
        List<ResolvableType> interfaceList = new ArrayList<>();
        getAllInterfaces(interfaceArray, interfaceList);
        ResolvableType treeFeatureType = interfaceList.stream()
                .filter(type -> type.getRawClass() == TreeFeature.class)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No ParameterizedType found for [" + instance.getClass() + "]!"));

        // String is tested before Long, so an ID type that accepts both, such as Serializable,
        // gets "" rather than 0L; Integer and other types throw.
        ResolvableType idType = treeFeatureType.getGeneric(0);
        if (idType.isAssignableFrom(String.class)) {
            return (ID) "";
        } else if (idType.isAssignableFrom(Long.class)) {
            return (ID) Long.valueOf(0L);
        } else {
            throw new UnsupportedOperationException("Un support ID type [" + idType.toClass().getName() + "] !!");
        }
    }

    /**
     * 构造树结构
     *
     * @param treeFeatureList .
     * @param <ID>            .
     * @param <T>             .
     * @return .
     */
    public static <ID extends Serializable, T extends TreeFeatureDto<T, ID>> List<T> initTree(List<T> treeFeatureList) {
        // Empty input is returned unchanged, before any reflection.
        if (CollectionUtilPlus.Collection.isEmpty(treeFeatureList)) {
            return treeFeatureList;
        }

        //获取根节点ID
        List<T> treeList = new ArrayList<>();
        // Only the first element is inspected, so every node is assumed to share its ID type.
        Object rootParentId = getRootParentId(treeFeatureList.get(0));

        // Every node, root or not, scans the whole list for its children, so the work is
        // quadratic. Children are added in input order, and an existing children list is appended
        // to rather than replaced. Example with Long ids: A(1, parent 0), B(2, parent 1), C(3,
        // parent 1) gives [A], with A.children [B, C].
        for (T tree : treeFeatureList) {
            // A root's parent id is cleared to null after the match, which agrees with what
            // getParentId reports for roots.
            if (rootParentId.equals(tree.getParentId())) {
                tree.setParentId(null);
                treeList.add(tree);
            }
            for (T treeNode : treeFeatureList) {
                if (tree.getId().equals(treeNode.getParentId())) {
                    if (tree.getChildren() == null) {
                        tree.setChildren(new ArrayList<>());
                    }
                    tree.getChildren().add(treeNode);
                }
            }
        }
        return treeList;
    }

    /**
     * 将树结构扁平化
     *
     * @param root .
     * @param <T>  .
     * @param <ID>     .
     * @return .
     */
    public static <T extends TreeFeatureDto<T, ID>, ID extends Serializable>  List<T> flatTree(T root) {
        // Preorder depth-first. Children are pushed in list order, so they pop in reverse: root R
        // with children [A, B] gives [R, B, A]. A null root gives an empty list.
        List<T> flattenedTree = new ArrayList<>();
        Stack<T> stack = new Stack<>();

        if (root != null) {
            stack.push(root);
        }

        while (!stack.isEmpty()) {
            T node = stack.pop();
            flattenedTree.add(node);
            if (node.getChildren() != null) {
                for (T child : node.getChildren()) {
                    stack.push(child);
                }
            }
        }

        return flattenedTree;
    }

    /**
     * 将树结构扁平化, 包含链路
     *
     * @param root .
     * @param <T>  .
     * @param <ID> .
     * @return .
     */
    public static <T extends TreeFeatureDto<T, ID>, ID extends Serializable> List<List<T>> chainTree(T root) {
        List<List<T>> chains = new ArrayList<>();
        Stack<T> stack = new Stack<>();
        // Moves in step with stack and holds, for each pending node, the path from the root down
        // to its parent.
        Stack<List<T>> chainStack = new Stack<>();

        if (root != null) {
            stack.push(root);
            chainStack.push(new ArrayList<>());
        }

        while (!stack.isEmpty()) {
            T node = stack.pop();
            List<T> currentChain = chainStack.pop();
            currentChain.add(node);
            // A null or empty children list marks a leaf.
            if (CollectionUtilPlus.Collection.isEmpty(node.getChildren())) {
                // Each leaf closes one chain. Example: R with [A, B] and A with [C] gives [[R, B],
                // [R, A, C]]; a childless root gives [[R]].
                chains.add(currentChain);
            }
            if (node.getChildren() != null) {
                for (T child : node.getChildren()) {
                    stack.push(child);
                    // Each child gets its own copy of the path, because one shared list would let
                    // siblings pile into each other's chains.
                    chainStack.push(new ArrayList<>(currentChain));
                }
            }
        }

        return chains;
    }

    /**
     * 判断树结构是否环
     *
     * @param tree .
     * @param <ID> .
     * @return .
     */
    public static <T extends TreeFeature<ID>, ID extends Serializable> boolean hasCycle(List<T> tree) {
        // Keys are parent ids, and a null parent id is a valid HashMap key.
        Map<ID, List<ID>> treeIdMap = toIdMap(tree);

        //记录访问过的节点
        Set<ID> visited = new HashSet<>();

        // Every parent id is tried as a start, so cycles that no root reaches are still found.
        // Example: 1 with parent 2 and 2 with parent 1 give {2: [1], 1: [2]}; from 2 the search
        // reaches 1, whose child 2 is already on the path, so the result is true.
        for (ID node : treeIdMap.keySet()) {
            if (hasCycleInternal(treeIdMap, node, visited)) {
                return true;
            }
        }
        return false;
    }

    private static <ID extends Serializable, T extends TreeFeature<ID>> Map<ID, List<ID>> toIdMap(List<T> tree) {
        Map<ID, List<ID>> treeIdMap = new HashMap<>();

        tree.forEach(node -> {
            if (!treeIdMap.containsKey(node.getParentId())) {
                treeIdMap.put(node.getParentId(), new ArrayList<>());
            }
            treeIdMap.get(node.getParentId()).add(node.getId());
        });
        return treeIdMap;
    }

    /**
     * visited holds only the ids on the current recursion path, since each id is removed on the
     * way back. An id reached again through another branch is therefore not a cycle, and the set
     * is empty again after a false result.
     */
    private static <ID> boolean hasCycleInternal(Map<ID, List<ID>> treeIdMap, ID node, Set<ID> visited) {
        visited.add(node);

        //寻找子节点,如果没子节点就是末尾了
        if (treeIdMap.containsKey(node)) {
            for (ID child : treeIdMap.get(node)) {
                //检查子节点是否访问过,如果访问过,有环
                if (visited.contains(child)) {
                    return true;
                }
                //递归执行子节点
                if (hasCycleInternal(treeIdMap, child, visited)) {
                    return true;
                }
            }
        }

        //遍历完子节点,从当前路径的访问记录中移除
        visited.remove(node);
        return false;
    }

    /**
     * Adds a whole level before recursing into it; duplicates are kept, and the caller's findFirst
     * copes with them.
     */
    private static void getAllInterfaces(ResolvableType[] interfaces, List<ResolvableType> allInterface) {
        allInterface.addAll(Arrays.asList(interfaces));

        for (ResolvableType one : interfaces) {
            ResolvableType[] another = one.getInterfaces();
            if (another.length != 0) {
                getAllInterfaces(another, allInterface);
            }
        }
    }

}
