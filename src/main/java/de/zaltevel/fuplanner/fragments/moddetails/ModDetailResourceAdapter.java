package de.zaltevel.fuplanner.fragments.moddetails;

import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.types.Resource;
import de.zaltevel.fuplanner.tools.ui.treeview.TreeNode;
import de.zaltevel.fuplanner.tools.ui.treeview.TreeViewAdapter;
import de.zaltevel.fuplanner.tools.ui.treeview.TreeViewBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource tree of a module: one root per top-level resource, folders expand to their contents.
 */
class ModDetailResourceAdapter extends TreeViewAdapter {

    ModDetailResourceAdapter(List<? extends TreeViewBinder> viewBinders) {
        super(viewBinders);
    }

    /**
     * Rebuilds the tree from the module's resources; none yet shows an empty list.
     */
    public void setModule(Modules.Module module) {
        List<TreeNode> roots = new ArrayList<>();
        if (module != null && module.resources != null)
            for (Resource resource : module.resources)
                roots.add(resource.getTreeNode());
        refresh(roots);
    }
}
