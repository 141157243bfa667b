package net.dorroria.ccps.geopackage.toc;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent a GeoPackage Table of Contents group and its definitions.
 */
public final class TOCGroup {
    /**
     * Group's title.
     */
    public String title;

    /**
     * Group's id.
     */
    public int id;

    /**
     * Group's children.
     */
    public List<TOCGroup> childrenGroups = new ArrayList<>();

    /**
     * Group's parent's id.
     */
    private Integer parentId;

    /**
     * Group's parent.
     */
    public TOCGroup parentGroup;

    /**
     * Group's definitions.
     */
    public List<GroupDefinition> definitions = new ArrayList<>();

    /**
     * Construct a new group.
     *
     * @param id This group's id.
     * @param parentId The id of this group's parent.
     * @param title This group's title.
     */
    public TOCGroup(int id, int parentId, String title) {
        this.title = title;
        this.id = id;
        this.parentId = parentId;
    }

    /**
     * Return this parent's id.
     *
     * @return This group's parent's id.
     */
    public final Integer getParentId() {
        // Once parentGroup is linked, its id takes precedence over the constructor's parentId.
        // Since parentId is always set from an int, this never returns null.
        return parentGroup != null ? Integer.valueOf(parentGroup.id) : parentId;
    }

    /**
     * Return all the group's definitions.
     *
     * @return A list of the group's definitions.
     */
    public final List<GroupDefinition> getAllDefinitions() {
        List<GroupDefinition> allDefinitions = new ArrayList<>();
        allDefinitions.addAll(this.definitions);

        // Depth-first: this group's own definitions come first, then each child's in list order. A
        // cycle among childrenGroups would recurse without end.
        for (TOCGroup childGroup : childrenGroups)
            allDefinitions.addAll(childGroup.getAllDefinitions());

        return allDefinitions;
    }
}
