/*
 * Checks AdCache's private selectAds, called by reflection, against five ads stored through
 * AdWorker in stores AdCache1 to AdCache5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class AdSelectionTest
{
    private static void store(int id, String placement, String remaining, long expiry)
    {
        // Calls run directly instead of start, so the records are written before the test goes on.
        new AdWorker("AdCache" + id, "u", "T" + id, placement, remaining, Long.toString(expiry),
            "image/png", new byte[0]).run();
    }

    @Test
    public void skipsUsedExpiredAndOtherPhaseAdsAndTakesAtMostTheConcurrentCount() throws Exception
    {
        // Starts the WRAPPER MIDlet so Phone.midlet exists for the AdContentActivity built below.
        Phone.start("WRAPPER");
        long later = System.currentTimeMillis() + 60000;
        // Ads 1 to 3 are live with one view each, 4 has no views left, and 5 expired a second ago.
        store(1, "st", "1", later);
        store(2, "en", "1", later);
        store(3, "mx", "1", later);
        store(4, "mx", "0", later);
        store(5, "mx", "2", System.currentTimeMillis() - 1000);
        AdCache cache = new AdCache(new AdContentActivity(Phone.midlet));
        Method select = AdCache.class.getDeclaredMethod("selectAds", byte[].class, int.class, boolean.class);
        select.setAccessible(true);
        byte[] ids = {1, 2, 3, 4, 5};
        // With the flag true the st and mx ads are picked, with false the en and mx ads; 4 and 5
        // are taken in neither call.
        assertArrayEquals(new byte[] {1, 3}, (byte[])select.invoke(cache, ids, 3, true));
        assertArrayEquals(new byte[] {2, 3}, (byte[])select.invoke(cache, ids, 3, false));
        // A count of 1 caps the result at one ad.
        byte[] one = (byte[])select.invoke(cache, ids, 1, false);
        assertEquals(1, one.length);
    }
}
