import org.junit.Test;

public class PortalNoCachingTest
{
    @Test
    public void withoutCachingTheAdsComeAsAPageAtStartAndAtTheEnd() throws Exception
    {
        Phone.startPortal("AdCaching: false");
        Phone.login();
        Phone.click(Phone.item("Start"));
        Phone.item("Play more word games on the portal.");
        Phone.command("Goto Game");
        Phone.exitGame();
        Phone.item("Play more word games on the portal.");
        Phone.command("Exit");
        Phone.waitFor(Phone::ended);
    }
}
