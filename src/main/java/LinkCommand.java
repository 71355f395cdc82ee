/*
 * Defines a Command for LCDUI that also carries a link URI and an optional target, so that a
 * CommandListener can tell where a chosen menu entry points. MenuCanvas builds these from response
 * headers and orders them by the inherited priority.
 */
import javax.microedition.lcdui.Command;

final class LinkCommand
    extends Command
{
    // ------------------------------------------------------------------------
    //                                                                     State
    // ------------------------------------------------------------------------

    private final String extra = null;
    private final String target;
    private final String uri;


    // ------------------------------------------------------------------------
    //                                                             Constructors
    // ------------------------------------------------------------------------

    public LinkCommand(String extra, int type, int priority, String uri,
                       String target, String text)
    {
        super(text, type, priority);
        this.uri = uri;
        this.target = target;
    }

    /**
     * Shorthand for a link with no target; the label, type and priority go to Command as usual.
     */
    public LinkCommand(String uri, String text, int type, int priority)
    {
        this(null, type, priority, uri, null, text);
    }


    // ------------------------------------------------------------------------
    //                                                              Public API
    // ------------------------------------------------------------------------

    public final String getExtra()
    {
        return extra;
    }
    public final String getTarget()
    {
        return target;
    }

    /**
     * Returns the link address given at construction, which may be null.
     */
    public final String getUri()
    {
        return uri;
    }
}
