// Stand-in for the host platform: the tree of a tree list.
package kd.bos.list.plugin;

import kd.bos.entity.tree.TreeNode;

public class TreeModel {

    private TreeNode root;
    private Object currentNodeId;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
