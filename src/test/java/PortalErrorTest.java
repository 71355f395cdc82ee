import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class PortalErrorTest
{
    @Test
    public void missingPageOffersTheGameWhoseExitEndsWithNoAdsToShow() throws Exception
    {
        Phone.startPortal("Debug: true");
        Phone.login();
        Phone.click(Phone.item("Missing page"));
        Alert alert = Phone.screen(Alert.class);
        assertEquals("Error", alert.getTitle());
        Phone.command(Alert.DISMISS_COMMAND.getLabel());
        Phone.command("Goto Game");
        Phone.exitGame();
        Phone.waitFor(Phone::ended);
    }
}
