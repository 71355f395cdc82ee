/*
 * Collects a form's fields in the order added. When its submit item's command fires, it asks each
 * field to append its value, then hands the action and the post data to the app's loadScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * A page's form: gathers its fields and posts them to its action when its submit button is
 * clicked.
 */
final class PageForm
    implements ItemCommandListener
{
    private final AdContentActivity app;
    private final String action;
    private final Vector elements = new Vector();

    public PageForm(AdContentActivity app, String title, String action)
    {
        this.app = app;
        this.action = action;
    }

    public final void addElement(Element element)
    {
        elements.addElement(element);
    }

    public final void commandAction(Command command, Item item)
    {
        // A new buffer on each submit, so the fields' current values are posted; with no fields
        // the post data is empty.
        StringBuffer postData = new StringBuffer();
        for (int i = 0; i < elements.size(); i++) {
            ((Element)elements.elementAt(i)).appendTo(postData);
        }
        app.loadScreen(action, postData.toString());
    }
}
