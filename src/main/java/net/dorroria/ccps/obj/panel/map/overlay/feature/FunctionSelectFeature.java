package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * A feature that calls a script function when it is selected.
 */
public interface FunctionSelectFeature<T> {

    void setFeatureSelectedFunction(String functionId);
}
