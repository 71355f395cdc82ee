import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PortalEndAdsTest
{
    @Test
    public void gameExitShowsTheEndAdsThenTheLinkMenuWhoseExitEnds() throws Exception
    {
        Phone.startWithAds();
        Phone.command("Goto Game");
        Phone.exitGame();

        Phone.adMenu("Ad mx", '1');
        Phone.adMenu("Ad en", '1');
        assertArrayEquals(new String[] {"Community", "Portal site", "Exit"}, Phone.labels());
        Phone.choose("Exit");
        Phone.waitFor(Phone::ended);
    }
}
