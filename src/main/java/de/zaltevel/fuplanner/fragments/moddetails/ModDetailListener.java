package de.zaltevel.fuplanner.fragments.moddetails;

/**
 * Switches the detail pager to a part (a ModulePart id) and, where the page has one, a sub-part.
 */
public interface ModDetailListener {
    void gotoFragmentPart(int part, int subPart);
}
