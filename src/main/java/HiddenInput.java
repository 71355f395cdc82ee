/**
 * A hidden field of a page's form.
 */
final class HiddenInput
    implements Element
{
    private final String name;
    private final String value;

    public HiddenInput(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * Posts the fixed name and value given at construction; nothing the user does changes them.
     */
    public final void appendTo(StringBuffer postData)
    {
        AdContentActivity.appendParam(postData, name, value);
    }
}
