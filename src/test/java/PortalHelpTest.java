import org.junit.Test;

public class PortalHelpTest
{
    @Test
    public void helpAndCommunityGoToThePhone() throws Exception
    {
        Phone.startPortal();
        Phone.choose("Help");
        Phone.requested("http://wap.portal.example/wap/feedback.asp");
        Phone.login();
        Phone.click(Phone.item("Start menu"));
        Phone.choose("Community");
        Phone.requested("http://my.portal.example?SubscriberID=" + AdCache.getTocEntries()[1]
            + "&Hash=" + AdCache.getTocEntries()[2]);
    }
}
