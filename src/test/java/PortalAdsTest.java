import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PortalAdsTest
{
    @Test
    public void startDownloadsCachesAndShowsTheAdsThenTheGame() throws Exception
    {
        Phone.startWithAds();
        Phone.item("Play more word games on the portal.");
        assertEquals("Sponsor", Phone.current().getTitle());
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        assertEquals(4, toc.getRecord(4).length);
        assertEquals("3600000", new String(toc.getRecord(7)));
        toc.closeRecordStore();

        Phone.command("Goto Game");
        Phone.screen(WordGameCanvas.class);
        RecordStore ad = RecordStore.openRecordStore("AdCache2", false);
        assertEquals("mx", new String(ad.getRecord(3)));
        assertEquals("image/png", new String(ad.getRecord(6)));
        ad.closeRecordStore();
    }
}
