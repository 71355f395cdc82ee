import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PortalLoginTest
{
    @Test
    public void startBeforeLoginAndLoginShowThePageAndSaveTheLogin() throws Exception
    {
        Phone.startPortal();
        Phone.choose("Start");
        Phone.item("Welcome, YOUR_APP_ID@0");
        assertEquals("Portal", Phone.current().getTitle());
        String[] toc = AdCache.getTocEntries();
        assertEquals("YOUR_APP_ID@0", toc[0]);
        assertNotNull(toc[1]);
        assertNotNull(toc[2]);

        Phone.click(Phone.item("Start menu"));
        Phone.login();
    }
}
