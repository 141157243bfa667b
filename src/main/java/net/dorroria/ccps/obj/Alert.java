/*
 * Component holding an alert's title, text, panel and three buttons, plus a text field that
 * WidgetFactory creates for each new instance; type defaults to default and reload does nothing.
 */
package net.dorroria.ccps.obj;

import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.TextField;
import net.dorroria.ccps.obj.widget.WidgetFactory;

public final class Alert extends Component {
    /** If type is not defined, default the Type to "default"*/
    private String type = "default";
    public Text title;
    public Text text;
    public Panel panel;
    private TextField input = WidgetFactory.getTextField();
    public Button positiveButton;
    public Button negativeButton;
    public Button neutralButton;

    @Override
    public final void reload()
    {
    }
}
