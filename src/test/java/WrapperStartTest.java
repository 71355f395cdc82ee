import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class WrapperStartTest
{
    @Test
    public void startMenuListsTheJobsAndExitEndsTheMidlet() throws Exception
    {
        Phone.start("WRAPPER");
        CommandMenu menu = Phone.screen(CommandMenu.class);
        String[] labels = {"Start", "Login", "Community", "Help", "Exit"};
        assertEquals(labels.length, menu.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], menu.getString(i));
        }
        menu.setSelectedIndex(4, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
        assertTrue(Phone.waitFor(Phone::ended));
    }
}
