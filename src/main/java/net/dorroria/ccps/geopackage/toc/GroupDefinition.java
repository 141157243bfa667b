package net.dorroria.ccps.geopackage.toc;

/**
 * A GeoPackage Table of Contents group definition.
 */
public final class GroupDefinition {
    /**
     * This group's id.
     */
    public int groupId;

    /**
     * This details table's name.
     */
    public String tableName;
    
    /**
     * Our DEFINITION value.
     */
    public String definition;

    /**
     * Construct a new GroupDefinition.
     *
     * @param groupId This group's id.
     * @param tableName This details table's name.
     * @param definition Our DEFINITION value.
     */
    public GroupDefinition(int groupId, String tableName, String definition) {
        // Values are stored as given with no checks, and the fields stay public and mutable
        // afterwards.
        this.groupId = groupId;
        this.tableName = tableName;
        this.definition = definition;
    }
}
