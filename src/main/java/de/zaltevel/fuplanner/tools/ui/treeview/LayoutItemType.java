package de.zaltevel.fuplanner.tools.ui.treeview;

/**
 * The item layout interface.
 */
public interface LayoutItemType {

    /**
     * Gets layout id.
     *
     * @return the layout id
     */
    int getLayoutId();
}
