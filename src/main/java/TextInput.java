/*
 * A text field that posts what the user typed under its own name, which may differ from the label
 * shown.
 */
import javax.microedition.lcdui.TextField;

/**
 * A text or password field of a page's form.
 */
final class TextInput
    extends TextField
    implements Element
{
    private final String name;

    public TextInput(String label, String name, int maxSize, int constraints)
    {
        // Starts empty; maxSize and constraints go straight to TextField.
        super(label, null, maxSize, constraints);
        this.name = name;
    }

    public final void appendTo(StringBuffer postData)
    {
        AdContentActivity.appendParam(postData, name, getString());
    }
}
