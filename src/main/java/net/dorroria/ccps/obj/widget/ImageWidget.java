/*
 * Wraps an Image for script-driven widgets. setImageResource builds the image from a resource name
 * and calls the updateImage hook so the subclass can show it, whereas setImage only stores the
 * image. The size setters forward their limits to the current image and do nothing while no image
 * is set.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;

public abstract class ImageWidget extends Widget {
    Image image;

    @ScriptCallable
    public void setImageResource(String imageResource) {
        this.image = new Image(new Resource(imageResource));
        updateImage();
    }

    /**
     * Unlike setImageResource, this does not call updateImage.
     */
    public final void setImage(Image image) {
        this.image = image;
    }

    /**
     * The size setters change the image only, never the widget, so they must come after an image
     * is set to have any effect.
     */
    @ScriptCallable
    public void setWidth(Integer width) {
        if (this.image != null) {
            this.image.setWidth(width);
        }
    }

    @ScriptCallable
    public void setMaxWidth(Integer width) {
        if (image != null) {
            image.setMaxWidth(width);
        }
    }

    @ScriptCallable
    public void setMinWidth(Integer width) {
        if (image != null) {
            image.setMinWidth(width);
        }
    }

    @ScriptCallable
    public void setHeight(Integer height) {
        if (image != null) {
            image.setHeight(height);
        }
    }

    @ScriptCallable
    public void setMaxHeight(Integer height) {
        if (image != null) {
            image.setMaxHeight(height);
        }
    }

    @ScriptCallable
    public void setMinHeight(Integer height) {
        if (image != null) {
            image.setMinHeight(height);
        }
    }

    /**
     * The clone refers to the same Image object, so size changes made through either widget affect
     * both.
     */
    protected Object clone() throws CloneNotSupportedException {
        ImageWidget newInstance = WidgetFactory.getImageWidget();
        super.clonePopulate(newInstance);
        if (image != null) {
            newInstance.image = image;
        } else {
            newInstance.image = null;
        }
        return newInstance;
    }

    protected abstract void updateImage();
}
