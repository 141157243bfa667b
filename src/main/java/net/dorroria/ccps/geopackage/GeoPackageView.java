package net.dorroria.ccps.geopackage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.geopackage.toc.GroupDefinition;
import net.dorroria.ccps.geopackage.toc.TOCGroup;

/**
 * A view either built from id and name, with relations added through addRelation, or backed by a
 * TOCGroup whose relations are computed on each call.
 */
public final class GeoPackageView {

    private Set<GeoPackageViewRelation> relations = new HashSet<GeoPackageViewRelation>();
    long id;
    long viewId;
    String name;
    Long parentId;
    /**
     * The group that this view is associated with.
     */
    private TOCGroup group;
    /*
     * The column this view is associated with.
     */
    public String column;

    /**
     * Public constructor
     *
     * @param name The name of the view.
     * @param id The ID of the view.
     */
    public GeoPackageView(long id, long viewId, String name, Long parentId) {
        this.id = id;
        this.viewId = viewId;
        this.name = name;
        this.parentId = parentId;
    }

    /**
     * Public constructor
     *
     * @param group The group associated with the view.
     */
    public GeoPackageView(TOCGroup group) {
        this.group = group;
    }

    /**
     * Add a view-table relation.
     *
     * @param gvr The relation to add.
     */
    public final void addRelation(GeoPackageViewRelation gvr) {
        relations.add(gvr);
    }

    /**
     * Retrieve the relations for this view.
     *
     * @return the relations
     */
    public final Set<GeoPackageViewRelation> getRelations() {
        // With a group, a new set is built on every call. addRelation then has no effect on the
        // result, and changes to the returned set are not kept. Without a group, the internal set
        // itself is returned.
        Set<GeoPackageViewRelation> relations;
        if (group == null) {
            relations = this.relations;
        } else {
            relations = new HashSet<>();
            // Without direct definitions, there is one relation per distinct table across all
            // definitions, each with empty definition text.
            if (group.definitions == null) {
                List<GroupDefinition> allDefinitions = group.getAllDefinitions();
                Set<String> allTables = new HashSet<>();
                for (GroupDefinition definition : allDefinitions) {
                    allTables.add(definition.tableName);
                }
                for (String s : allTables) {
                    relations.add(new GeoPackageViewRelation(group.id, s, ""));
                }
            } else {
                // One relation for each definition:
                for (GroupDefinition definition : group.definitions) {
                    relations.add(new GeoPackageViewRelation(group.id, definition.tableName, definition.definition));
                }
            }
        }
        return relations;
    }
}
