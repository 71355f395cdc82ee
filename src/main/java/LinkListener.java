import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Follows the link of a text or image link when it is clicked.
 */
final class LinkListener
    implements ItemCommandListener
{
    private final AdContentActivity app;
    private final String url;
    private final String target;

    public LinkListener(AdContentActivity app, String url, String target)
    {
        this.app = app;
        this.url = url;
        this.target = target;
    }

    /**
     * Every command on the item follows the same link; which command or item fired is not looked
     * at.
     */
    public final void commandAction(Command command, Item item)
    {
        app.handleLink(url, target);
    }
}
