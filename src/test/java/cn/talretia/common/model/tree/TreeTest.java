package cn.talretia.common.model.tree;

import cn.talretia.common.exception.BusinessException;
import cn.talretia.common.utils.TreeUtilPlus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import static cn.talretia.common.model.tree.TreeStrategy.*;
import static org.junit.jupiter.api.Assertions.*;

class TreeTest {

    /**
     * Self-typed, so each subclass's children list holds its own type.
     */
    static class Node<T extends Node<T, ID>, ID extends Serializable> {
        ID id, parentId, childId;
        List<T> children;
        String path;
        Integer depth, sequence;

        public ID getId() { return id; }
        public void setId(ID id) { this.id = id; }
        public ID getParentId() { return parentId; }
        public void setParentId(ID parentId) { this.parentId = parentId; }
        public ID getChildId() { return childId; }
        public void setChildId(ID childId) { this.childId = childId; }
        public List<T> getChildren() { return children; }
        public void setChildren(List<T> children) { this.children = children; }
        public String getPath() { return path; }
        public void setPath(String path) { this.path = path; }
        public Integer getDepth() { return depth; }
        public void setDepth(Integer depth) { this.depth = depth; }
        public Integer getSequence() { return sequence; }
        public void setSequence(Integer sequence) { this.sequence = sequence; }
    }

    static class L extends Node<L, Long> implements TreeFeatureDto<L, Long>, TreePathFeature<Long>, TreeClosureMainFeature<Long> {}

    static class S extends Node<S, String> implements TreeFeatureDto<S, String> {}

    static class I extends Node<I, Integer> implements TreeFeature<Integer> {}

    /**
     * id stays null. r(2,2,0) is node 2's row to itself, and r(2,3,1) links node 2 to node 3 one
     * level down.
     */
    public static class R extends Node<R, Long> implements TreeClosureSubFeature<Long> {}

    static <T extends Node<T, ID>, ID extends Serializable> T n(T n, ID id, ID parentId) {
        n.id = id;
        n.parentId = parentId;
        return n;
    }

    static L l(long id, long parentId, String path, int depth, int sequence) {
        L n = n(new L(), id, parentId);
        n.path = path;
        n.depth = depth;
        n.sequence = sequence;
        return n;
    }

    static R r(long parentId, long childId, int depth) {
        R r = n(new R(), null, parentId);
        r.childId = childId;
        r.depth = depth;
        return r;
    }

    static String rows(List<R> rows) {
        return rows.stream().map(r -> r.parentId + ">" + r.childId + ":" + r.depth).collect(Collectors.joining(","));
    }

    static void code(String code, Executable executable) {
        assertEquals(code, assertThrows(BusinessException.class, executable).getMessage());
    }

    @Test
    void treeUtil() {
        L l1 = n(new L(), 1L, 0L), l2 = n(new L(), 2L, 1L), l3 = n(new L(), 3L, 1L), l4 = n(new L(), 4L, 2L);
        List<L> longs = List.of(l1, l2, l3, l4);
        // Parent id 0 counts as no parent, so null is returned.
        assertNull(TreeUtilPlus.getParentId(l1));
        assertEquals(1L, TreeUtilPlus.getParentId(l2));
        // Only the root is returned, and its parent id is set to null.
        assertEquals(List.of(l1), TreeUtilPlus.initTree(longs));
        assertNull(l1.parentId);
        assertEquals(List.of(l2, l3), l1.children);
        assertEquals(List.of(l4), l2.children);
        // After the root, the last child l3 comes before l2 and l2's subtree.
        assertEquals(List.of(l1, l3, l2, l4), TreeUtilPlus.flatTree(l1));
        // One root-to-leaf chain per leaf, starting with the chain through the last child.
        assertEquals(List.of(List.of(l1, l3), List.of(l1, l2, l4)), TreeUtilPlus.chainTree(l1));
        // Hand-built children lists with empty lists at the leaves give the same chains.
        L a = n(new L(), 10L, 0L), b = n(new L(), 11L, 10L), c = n(new L(), 12L, 10L), d = n(new L(), 13L, 11L);
        a.children = List.of(b, c);
        b.children = List.of(d);
        c.children = List.of();
        d.children = List.of();
        assertEquals(List.of(List.of(a, c), List.of(a, b, d)), TreeUtilPlus.chainTree(a));
        assertFalse(TreeUtilPlus.hasCycle(longs));
        // Setting node 1's parent to 4 closes the loop 1, 2, 4, 1.
        l1.parentId = 4L;
        assertTrue(TreeUtilPlus.hasCycle(longs));

        // An empty parent id marks the root here, and the child may come before its parent in the
        // input.
        S sa = n(new S(), "a", ""), sb = n(new S(), "b", "a");
        assertEquals(List.of(sa), TreeUtilPlus.initTree(List.of(sb, sa)));
        assertEquals(List.of(sb), sa.children);
        assertThrows(UnsupportedOperationException.class, () -> TreeUtilPlus.getRootParentId(new I()));
    }

    @Test
    void pathMove() {
        L drag = l(2, 1, "/1/2/", 1, 1), child = l(3, 2, "/1/2/3/", 2, 1), sibling = l(6, 4, "/4/6/", 1, 2);
        // Node 2, with child 3, moves under node 4, which has path "/4/" and depth 0. With
        // position 1 and false, it lands at sequence 2, and the sibling that held 2 shifts to 3.
        new TreePathStrategy<L, Long>(4).treeMove(drag, List.of(child), 1, false, l(4, 0, "/4/", 0, 2), List.of(sibling));
        assertEquals(List.of(4L, "/4/2/", 1, 2), List.of(drag.parentId, drag.path, drag.depth, drag.sequence));
        // The child's path prefix "/1/2/" becomes "/4/2/", and its depth follows the new parent: 0
        // + 1 + 1 = 2.
        assertEquals(List.of("/4/2/3/", 2), List.of(child.path, child.depth));
        assertEquals(3, sibling.sequence);

        TreePathStrategy<L, Long> deep = new TreePathStrategy<>(10);
        L n2 = l(2, 1, "/1/2/", 1, 1), n3 = l(3, 2, "/1/2/3/", 2, 1), n5 = l(5, 3, "/1/2/3/5/", 3, 1), n7 = l(7, 2, "/1/2/7/", 2, 2);
        // n5 is a descendant of n2, so n2 cannot move under it.
        code(ERROR_PARENT_CANT_BE_CHILD, () -> deep.treeMove(n2, List.of(n3, n5, n7), 1, false, n5, List.of()));
        deep.treeMove(n2, List.of(n3, n5, n7), 1, false, l(4, 0, "/4/", 0, 2), List.of());
        // Every descendant's path is rewritten, down to depth 3.
        assertEquals(List.of("/4/2/", "/4/2/3/", "/4/2/3/5/", "/4/2/7/"), List.of(n2.path, n3.path, n5.path, n7.path));
    }

    @Test
    void closureMove() {
        // Instantiated as an anonymous subclass with no overrides.
        TreeClosureStrategy<L, R, Long> strategy = new TreeClosureStrategy<>() {};
        L drag = l(2, 1, null, 0, 1), sibling = l(5, 4, null, 0, 1);
        List<R> dragRows = List.of(r(2, 2, 0), r(2, 3, 1));
        // With rows only for node 1, which is already the parent, the move returns no rows, and
        // the dragged node ends at sequence 1.
        assertEquals("", rows(strategy.treeMove(drag, dragRows, 2, true, l(1, 0, null, 0, 1), List.of(r(1, 1, 0)), List.of())));
        assertEquals(1, drag.sequence);
        // Node 4's self row gives each dragged row a new ancestor row: 4>2 at depth 0 + 1 and 4>3
        // at depth 1 + 1. The dragged node's own row 2>2:0 is returned as well.
        assertEquals("4>2:1,4>3:2,2>2:0", rows(strategy.treeMove(drag, dragRows, 1, true, l(4, 0, null, 0, 2), List.of(r(4, 4, 0)), List.of(sibling))));
        assertEquals(List.of(4L, 0, 0), List.of(drag.parentId, drag.sequence, sibling.sequence));
    }

    @Test
    void errors() {
        // A limit of 3 refuses any node that would reach depth 3.
        TreePathStrategy<L, Long> path = new TreePathStrategy<>(3);
        L p1 = l(1, 0, "/1/", 0, 1), p2 = l(2, 1, "/1/2/", 1, 1), p3 = l(3, 2, "/1/2/3/", 2, 1), p4 = l(4, 0, "/4/", 0, 2), p5 = l(5, 4, "/4/5/", 1, 1);
        // p5 under p3, which is at depth 2, would reach depth 3.
        code(ERROR_MAX_DEPTH_LIMIT, () -> path.treeMove(p5, List.of(), 1, true, p3, List.of()));
        code(ERROR_PARENT_CANT_BE_SELF, () -> path.treeMove(p2, List.of(p3), 1, true, p2, List.of()));
        // p2 is p1's child, so p1 cannot move under it.
        code(ERROR_PARENT_CANT_BE_CHILD, () -> path.treeMove(p1, List.of(p2), 1, true, p2, List.of()));
        // p5's parent is 4, not the dragged node p2.
        code(ERROR_CHILD_PARENT_NOT_MATCH, () -> path.treeMove(p2, List.of(p5), 1, true, p4, List.of()));
        // p1's parent is 0, not the new parent p4.
        code(ERROR_SIBLING_PARENT_NOT_MATCH, () -> path.treeMove(p2, List.of(p3), 1, true, p4, List.of(p1)));

        TreeClosureStrategy<L, R, Long> closure = new TreeClosureStrategy<>() {};
        List<R> rows2 = List.of(r(2, 2, 0), r(2, 3, 1)), rows4 = List.of(r(4, 4, 0));
        code(ERROR_PARENT_CANT_BE_SELF, () -> closure.treeMove(p2, rows2, 1, true, p2, List.of(r(2, 2, 0)), List.of()));
        code(ERROR_PARENT_CANT_BE_CHILD, () -> closure.treeMove(p2, rows2, 1, true, p3, List.of(r(3, 3, 0)), List.of()));
        // The row 1>3 does not start at the dragged node 2.
        code(ERROR_CHILD_PARENT_NOT_MATCH, () -> closure.treeMove(p2, List.of(r(1, 3, 2)), 1, true, p4, rows4, List.of()));
        code(ERROR_SIBLING_PARENT_NOT_MATCH, () -> closure.treeMove(p2, rows2, 1, true, p4, rows4, List.of(p1)));
        // The parent rows belong to node 1, not to the new parent p4.
        code(ERROR_PARENT_CHILD_NOT_MATCH, () -> closure.treeMove(p2, rows2, 1, true, p4, List.of(r(1, 1, 0)), List.of()));
        // p2 under p5, which is at depth 1, would put p2 at depth 2 and its child p3 at depth 3.
        code(ERROR_MAX_DEPTH_LIMIT, () -> path.treeMove(p2, List.of(p3), 1, true, p5, List.of()));
    }
}
