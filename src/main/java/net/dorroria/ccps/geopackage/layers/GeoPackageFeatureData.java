/*
 * Holds one named attribute of a feature: its name, its value as first given, and a current value
 * that setDataValue can replace. displayable and editable start true. The decoded name and value
 * start null, and meaning starts null by default; as package-private fields, these can only be
 * assigned by code in the same package.
 */
package net.dorroria.ccps.geopackage.layers;

import net.dorroria.ccps.ScriptCallable;

public class GeoPackageFeatureData
{
    boolean displayable;
    boolean editable;
    final String dataName;
    String rawDataValue;
    String dataValue;
    String dataNameDecoded;
    String dataValueDecoded;
    String meaning;
    String mimeType;


    public GeoPackageFeatureData(String dataName, String dataValue)
    {
        displayable = true;
        editable = true;
        this.dataName = dataName;
        // Keeps the value given at construction, since setDataValue changes only dataValue.
        rawDataValue = dataValue;
        this.dataValue = dataValue;
        dataNameDecoded = null;
        dataValueDecoded = null;
    }
    @ScriptCallable
    public String getDataName()
    {
        return dataName;
    }
    @ScriptCallable
    public String getDataValue()
    {
        return dataValue;
    }

    @ScriptCallable
    public void setDataValue(String newDataValue)
    {
        // Changes only the current value; getDataValue returns it from then on.
        dataValue = newDataValue;
    }


    @ScriptCallable
    public String getDataNameDecoded()
    {
        return dataNameDecoded;
    }
    @ScriptCallable
    public String getDataValueDecoded()
    {
        return dataValueDecoded;
    }

    @ScriptCallable
    public String getMeaning()
    {
        return meaning;
    }

    @ScriptCallable
    public boolean isDisplayable()
    {
        return displayable;
    }
    @ScriptCallable
    public boolean isEditable()
    {
        return editable;
    }

}
