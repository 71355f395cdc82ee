import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * A choice of a page's form; posts the id of the chosen entry under its label.
 */
final class ChoiceInput
    extends ChoiceGroup
    implements Element
{
    /**
     * Parallel to the entries: the id at index i belongs to entry i, so entries must only be added
     * through addChoice.
     */
    private final Vector ids = new Vector();

    public ChoiceInput(String label)
    {
        super(label, Choice.EXCLUSIVE);
    }

    public final void addChoice(String text, Image image, String id)
    {
        append(text, image);
        ids.addElement(id);
    }

    public final void appendTo(StringBuffer postData)
    {
        int selected = getSelectedIndex();
        // -1 means nothing is selected; the field then posts nothing.
        if (selected >= 0) {
            AdContentActivity.appendParam(postData, getLabel(), (String)ids.elementAt(selected));
        }
    }
}
