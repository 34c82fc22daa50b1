/*
 * Holds one module's imports and node definitions and links each node to a parent so its numeric
 * and named paths can be read. All modules share the list passed to the constructor, so a node
 * whose parent is imported can find that parent in another module by name. Nodes and imports are
 * added first; resolveAll then links the nodes, and only after that do getNumericOid and
 * getNamePath see the whole chain.
 */
package net.evdelin.mib;

import java.util.ArrayList;
import java.util.List;

// MibModule has two important lists: imports and nodes.
// This object model is used for resolving the oid's of the nodes - resolveAll().
// It could also use for verifying/processing the imports.

public class MibModule {
    /**
     * Shared registry of all modules; the constructor swaps this initial list for the caller's and
     * appends itself to it.
     */
    private List<MibModule> mibs = new ArrayList<MibModule>();
    public String moduleName;
    // if unresolvedAllowed=true this means the name of the parent is not
    // resolved to a oid but this does not imply an error; the correct order
    // of mibs loaded and presented is not checked.
    public boolean unresolvedAllowed = true;
    /**
     * Set by resolve to the node labelled iso when no parent is found and unresolvedAllowed holds.
     */
    public MibNode isoRoot;
    private List<MibImport> imports = new ArrayList<MibImport>();
    private List<MibNode> nodes = new ArrayList<MibNode>();

    MibModule(List<MibModule> mibs, String moduleName) {
        this.mibs = mibs;
        this.mibs.add(this);
        this.moduleName = moduleName;
    }

    public void addImport(String moduleName, String symbolName) {
        imports.add(new MibImport(moduleName, symbolName));
    }

    public MibImport[] getImports() {
        return imports.toArray(new MibImport[0]);
    }

    public class MibImport {
        public String moduleName;
        public String symbolName;

        private MibImport(String moduleName, String symbolName) {
            this.moduleName = moduleName;
            this.symbolName = symbolName;
        }
    }

    public void addNode(String label, String parentName, int subId) {
        nodes.add(new MibNode(label, parentName, subId));
    }

    public MibNode[] getNodes() {
        return nodes.toArray(new MibNode[0]);
    }

    /**
     * Searches by name over a snapshot of the shared list. Unlike findNode it throws instead of
     * returning null, so resolving a node whose import names a module not yet constructed aborts
     * resolveAll.
     */
    public MibModule findModule(String name) {
        MibModule[] modules = getModules();
        for (int i = 0; i < modules.length; i++)
            if (modules[i].moduleName.equals(name)) return modules[i];
        throw new RuntimeException("no mib def found: " + name);
    }

    private MibModule[] getModules() {
        return mibs.toArray(new MibModule[0]);
    }

    /**
     * Returns the first node with that label, searching only this module's nodes.
     */
    public MibNode findNode(String label) {
        final MibNode[] candidates = getNodes();
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i].label.equals(label)) return candidates[i];
        }
        return null;
    }

    /**
     * Each call appends every linked node to its parent's children again, so a second call leaves
     * duplicates in getChildren.
     */
    public void resolveAll() {
        final MibNode [] all = getNodes();
        for (int i = 0; i < all.length; i++) all[i].resolve();
    }

    /**
     * Inner class, so resolve reads the enclosing module's nodes, imports, isoRoot and
     * unresolvedAllowed.
     */
    public class MibNode {
        String label;
        String parentName;
        int subId;
        MibNode parent;
        private List<MibNode> children = new ArrayList<MibNode>();

        protected MibNode(String label, String parentName, int subId) {
            this.label = label;
            this.parentName = parentName;
            this.subId = subId;
        }

        void resolve() {
            // A parent in the same module wins over any import of the same name.
            final MibNode parentNode = findNode(parentName);
            if (parentNode != null) {
                parent = parentNode;
                parent.addChild(this);
                return;
            }
            MibImport[] imports = getImports();
            for (int i=0; i<imports.length; i++) {
                // todo: verify the use of symbolName here:
                if (imports[i].symbolName.equals(parentName)) {
                    parent = findImported(imports[i]);
                    if (parent != null) {
                        parent.addChild(this);
                        return;
                    }
                    // Only the first import whose symbol matches is tried; if that module lacks
                    // the node, later imports are not searched.
                    break;
                }
            }
            // Example: a node labelled iso whose parent name matches neither a node nor an import
            // gets subId 1 and becomes isoRoot. Any other unmatched node keeps a null parent, so
            // its paths begin at itself.
            if (unresolvedAllowed) {
                if (label.equals("iso")) {
                    subId = 1;
                    isoRoot = this;
                }
                // oid not resolved yet
                return;
            }
            throw new RuntimeException("resolve error: mib_name="+
                moduleName+", parent_name="+parentName+", name="+label);
        }
        private MibNode findImported(MibImport imp) {
            MibModule mib = findModule(imp.moduleName);
            return mib.findNode(imp.symbolName);
        }

        /**
         * A node without a parent, such as the iso root, starts the path, e.g. ".1.3" and
         * ".iso.org".
         */
        public String getNumericOid() {
            // Recurses before appending, so segments come out from the topmost ancestor down, one
            // per level.
            return (parent == null ? "" : parent.getNumericOid()) + "." + Integer.toString(subId);
        }

        public String getNamePath() {
            return (parent == null ? "" : parent.getNamePath()) + "." + label;
        }

        public void addChild(MibNode child) {
            children.add(child);
        }

        public void removeChild(MibNode child) {
            children.remove(child);
        }

        public MibNode[] getChildren() {
            return children.toArray(new MibNode[0]);
        }

        /**
         * Returns the first child with that subId, or null; duplicate children are not told apart.
         */
        public MibNode findChild(int subId) {
            final MibNode[] children = getChildren();
            for (int i=0; i<children.length; i++) {
                if (children[i].subId == subId) return children[i];
            }
            return null;
        }
    }
}
