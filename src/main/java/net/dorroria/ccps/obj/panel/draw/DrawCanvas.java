package net.dorroria.ccps.obj.panel.draw;

/**
 * A drawing surface that is placed on a host (map or image) which supplies its coordinates.
 */
public interface DrawCanvas {
    void setDrawCanvasHost(DrawCanvasHost drawCanvasHost);
}
