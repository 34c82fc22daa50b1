/*
 * Collects the OIDs of a walk into a tree of OidNode objects, one node per OID segment, and shows
 * that tree in a Swing window when close is called. process follows or extends the path for each
 * OID and stores the value's string form on its last node, so bindings that share a prefix share
 * nodes. Names come from a MibResolver over the given directory and are looked up when a node is
 * drawn. close must come after all process calls, and closing the window ends the program.
 */
package net.evdelin;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

import net.evdelin.mib.MibResolver;

/**
 * <p>A <code>WalkProcessor</code> that shows an SNMP walk as a tree in a window.
 */
public class TreeWalkProcessor implements WalkProcessor{
    
    /**
     * index is the segment number; value is set only on nodes reached as the end of a full OID,
     * and parent is null only for the root.
     */
    class OidNode{
        OidNode parent;
        int index;
        String value;
        private List<OidNode> children = new ArrayList<OidNode>();
        
        OidNode(OidNode parent, int index){
            this.parent = parent;
            this.index = index;
        }

        OidNode addChild(int index){
            OidNode child = new OidNode(this, index);
            children.add(child);
            return child;
        }

        OidNode[] getChildren(){
            return children.toArray(new OidNode[0]);
        }
        
        /**
         * Linear search by segment, which nodeFor uses so that each segment is added only once per
         * parent.
         */
        OidNode findChild(int index){
            for(OidNode element : children){
                if(element.index == index){
                    return element;
                }
            }
            return null;
        }

        /**
         * Builds the dotted OID from the root down. The root gives an empty string, so a child of
         * the root with index 1 gives .1, and its child 3 gives .1.3.
         */
        String getOid(){
            if(parent == null){
                return "";
            }else{
                return parent.getOid() + "." + Integer.toString(index);
            }
        }
        
        @Override
        public String toString(){
            String oid = getOid();
            if(oid.equals("")){
                return "";
            }else{
                // The name is resolved on every call, and a node with no value shows the name
                // alone.
                return mib.resolveName(oid) + (value == null ? "" : " = " + value);
            }
        }
    }

    /**
     * The root's index is never used, since getOid stops at the node without a parent.
     */
    private OidNode root = new OidNode(null, -1);
    private MibResolver mib;
    
    public TreeWalkProcessor(File mibDirectory){
        this.mib = new MibResolver(mibDirectory);
    }

    @Override
    public void process(VarBind varbind){
        BigInteger[] segments = varbind.getOid().getOidSegments();
        OidNode lastNode = nodeFor(segments);
        // A repeated OID overwrites the earlier value on the same node.
        lastNode.value = varbind.getValue().getStringExpression();
    }
    
    private OidNode nodeFor(BigInteger[] segments){
        OidNode lastNode = root;
        for(int i = 0; i < segments.length; i++){
            // Segments are compared as the int values given by BigInteger.intValue.
            int index = segments[i].intValue();
            OidNode child = lastNode.findChild(index);
            if(child == null){
                child = lastNode.addChild(index);
            }
            lastNode = child;
        }
        return lastNode;
    }
    
    /**
     * Each OidNode becomes the user object of a DefaultMutableTreeNode, so JTree shows its
     * toString. Children keep their insertion order.
     */
    private TreeNode buildTree(){
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(root);
        addChildren(rootNode, root);
        return rootNode;
    }
    
    private void addChildren(DefaultMutableTreeNode parentNode, OidNode oidNode){
        OidNode[] children = oidNode.getChildren();
        for(int i = 0; i < children.length; i++){
            DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(children[i]);
            parentNode.add(childNode);
            // Recursion depth equals the segment count of the longest OID.
            addChildren(childNode, children[i]);
        }
    }
    
    @Override
    public void close(){
        // Null icons leave only the text on each row.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(null);
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);

        JTree tree = new JTree(buildTree());
        tree.setCellRenderer(renderer);
        // The root's empty row has no height, and the window would be sized by it; the rows
        // are opened so that the window is sized to the names and values.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // getRowCount grows as rows open, so the loop also reaches rows that appear during it and
        // opens the whole tree.
        for(int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
        JScrollPane scroll = new JScrollPane(tree);

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(scroll);
        // pack sizes the window to the opened rows before it is shown.
        frame.pack();
    
        frame.setVisible(true);
    }
}
