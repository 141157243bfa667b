/*
 * Holds a button's text, images, visibility, enabled, selection and blink state for scripts. Most
 * script setters store the value and then call an abstract hook so the platform subclass updates
 * its view. The pressed, blink and external-URL image setters only store the value, and the stored
 * image is used whenever the subclass reads it.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.image.Image;

public abstract class Button extends Widget
{
    protected String buttonText;
    Image backgroundImage;
    Image normalImage;
    Image pressedImage;
    Text text;
    private Image image;
    private Image blinkImage;
    private Image blinkPressedImage;
    boolean visible = true;
    boolean enabled = true;

    private boolean selected = false;
    private boolean highlighted = false;

    public final Text getText()
    {
        return text;
    }

    public final void setText(Text text)
    {
        this.text = text;
    }

    public final Boolean isVisible()
    {
        return visible;
    }

    @ScriptCallable
    public void setVisible(Boolean visible)
    {
        // A null argument counts as false; the same rule holds for the enabled, selected and
        // highlighted setters.
        this.visible = visible != null ? visible : false;
        _setVisible(this.visible);
    }

    @ScriptCallable
    public void setButtonText(String buttonText)
    {
        this.buttonText = buttonText;
        _setButtonText(buttonText);
    }

    @ScriptCallable
    public Image getImage()
    {
        return image;
    }

    public final void setImage(Image image)
    {
        this.image = image;
    }

    public final Image getBackgroundImage()
    {
        return backgroundImage;
    }

    @ScriptCallable
    public void setBackgroundImageResource(String image)
    {
        backgroundImage = new Image(new Resource(image));
        _setBackgroundImage();
    }

    @ScriptCallable
    public void setImageExternalUrl(String url)
    {
        image = new Image(new ExternalUrl(url));
    }

    public final Image getNormalImage()
    {
        return normalImage;
    }

    public final void setNormalImage(Image normalImage)
    {
        this.normalImage = normalImage;
    }

    public final Image getPressedImage()
    {
        return pressedImage;
    }

    @ScriptCallable
    public void setPressedImage(Image pressedImage)
    {
        this.pressedImage = pressedImage;
    }

    @ScriptCallable
    public void setNormalImageResource(String image)
    {
        normalImage = new Image(new Resource(image));
        // While the button blinks, the new normal image is stored but not applied.
        if ( ! isBlinking())
        {
            _setNormalImage();
        }
    }

    @ScriptCallable
    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled != null ? enabled : false;
        _setEnabled(this.enabled);
    }

    @ScriptCallable
    public void setPressedImageResource(String image)
    {
        pressedImage = new Image(new Resource(image));
    }

    public final Image getBlinkImage()
    {
        return blinkImage;
    }

    @ScriptCallable
    public void setBlinkImageResource(String image)
    {
        blinkImage = new Image(new Resource(image));
    }

    public final Image getBlinkPressedImage()
    {
        return blinkPressedImage;
    }

    @ScriptCallable
    public void setBlinkPressedImageResource(String image)
    {
        blinkPressedImage = new Image(new Resource(image));
    }

    /**
     * Cancels any current blinking before starting again with the new times.
     */
    @ScriptCallable
    public void setBlinkRate(Long startUpTime, Long downTime)
    {
        cancelBlinking();
        startBlinking(startUpTime, downTime);
    }

    @ScriptCallable
    public Boolean isSelected()
    {
        return selected;
    }

    @ScriptCallable
    public void setSelected(Boolean selected)
    {
        this.selected = selected != null ? selected : false;

        // Selected and highlighted both drive renderSelection, so the latest call decides what is
        // drawn. For example, setSelected(true) and then setHighlighted(false) renders the button
        // unselected.
        renderSelection(this.selected);
    }

    @ScriptCallable
    public Boolean isHighlighted()
    {
        return highlighted;
    }

    @ScriptCallable
    public void setHighlighted(Boolean highlighted)
    {
        this.highlighted = highlighted != null ? highlighted : false;

        renderSelection(this.highlighted);
    }

    /**
     * The new button comes from WidgetFactory.getButton and copies only text, image, normalImage
     * and pressedImage, sharing the same objects. Every other field keeps the new button's
     * defaults.
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        Button button = WidgetFactory.getButton();
        super.clonePopulate(button);
        button.text = text;
        button.image = image;
        button.normalImage = normalImage;
        button.setPressedImage(pressedImage);
        return button;
    }

    @Override
    protected final void reloadWidget()
    {
    }

    protected abstract void startBlinking(Long startUpTime, Long startDownTime);

    @ScriptCallable
    public abstract void cancelBlinking();

    @ScriptCallable
    public abstract Boolean isBlinking();

    protected abstract void _setBackgroundImage();
    protected abstract void _setButtonText(String buttonText);
    protected abstract void _setNormalImage();
    protected abstract void _setVisible(boolean visible);
    protected abstract void _setEnabled(boolean enabled);
    protected abstract void renderSelection(boolean selected);
}
