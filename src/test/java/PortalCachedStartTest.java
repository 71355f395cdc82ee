import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PortalCachedStartTest
{
    @Test
    public void startAgainShowsTheAdsLeftThenGoesStraightToTheGame() throws Exception
    {
        Phone.startWithAds();
        Phone.click(Phone.item("Start menu"));
        assertArrayEquals(new String[] {"Start", "Login", "Community", "Help", "Portal site", "Exit"},
            Phone.labels());
        Phone.choose("Start");

        // the image ad placed st had one view, the mx ad and the page two
        Phone.adMenu("Ad mx", '1');
        Phone.click(Phone.item("Start menu"));
        Phone.choose("Start");
        Phone.screen(WordGameCanvas.class);
    }
}
