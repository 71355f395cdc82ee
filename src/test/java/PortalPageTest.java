import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PortalPageTest
{
    private static Item field(String label)
    {
        Form form = (Form)Phone.current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    @Test
    public void eachLinkActsAndTheFormPostsItsFields() throws Exception
    {
        Phone.startPortal();
        Phone.login();
        Phone.click(Phone.item("About"));
        Alert alert = Phone.screen(Alert.class);
        assertEquals("About", alert.getTitle());
        assertEquals("Word game portal", alert.getString());
        Phone.command(Alert.DISMISS_COMMAND.getLabel());

        Phone.click(Phone.item("Portal site"));
        Phone.requested("http://www.portal.example/Site.ashx");
        Phone.click(Phone.item("Call us"));
        Phone.requested("tel:5550100");

        ((TextField)field("Name")).setString("Ann Lee");
        ((TextField)field("PIN")).setString("1234");
        ((ChoiceGroup)field("Rating")).setSelectedIndex(1, true);
        Phone.click(Phone.item("Send"));
        Phone.item("name = Ann Lee");
        Phone.item("pin = 1234");
        Phone.item("Rating = 2");
        Phone.item("source = login");
        assertEquals("Feedback.ashx", Phone.current().getTitle());

        Phone.click(Phone.item("Back to the menu"));
        Phone.login();
        Phone.click(Phone.item("News"));
        Phone.item("Target: http://www.portal.example/News.ashx");
    }
}
