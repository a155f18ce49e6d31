/*
 * Shared error codes and root-node defaults for the tree move strategies. ROOT_DEPTH and ROOT_PATH
 * stand in when a target parent lacks depth or path.
 */
package cn.talretia.common.model.tree;

/**
 * <P>功能：树节点移动策略的公共错误码和根节点常量</P>
 */
public class TreeStrategy {

    protected static final String ERROR_PARENT_CAN_NOT_BE_NULL = "common_error_parent_can_not_be_null";
    protected static final String ERROR_MAX_DEPTH_LIMIT = "common_error_max_depth_limit";
    protected static final String ERROR_PARENT_CANT_BE_SELF = "common_error_parent_cant_be_self";
    protected static final String ERROR_PARENT_CANT_BE_CHILD = "common_error_parent_cant_be_child";
    protected static final String ERROR_CHILD_PARENT_NOT_MATCH = "common_error_child_parent_not_match";
    protected static final String ERROR_SIBLING_PARENT_NOT_MATCH = "common_error_sibling_parent_not_match";
    protected static final String ERROR_PARENT_CHILD_NOT_MATCH = "common_error_parent_child_not_match";

    /**
     * A root parent has depth -1, so its direct children compute to depth 0.
     */
    protected static final int ROOT_DEPTH = -1;
    protected static final String ROOT_PATH = "/";
}
