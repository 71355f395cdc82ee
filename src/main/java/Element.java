/**
 * A field of a page's form.
 */
interface Element
{
    /**
     * Adds the field's name=value to the post data.
     */
    void appendTo(StringBuffer postData);
}
