import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class WrapperStartTest
{
    @Test
    public void startMenuListsTheJobsAndExitEndsTheMidlet() throws Exception
    {
        Phone.start("WRAPPER");
        assertArrayEquals(new String[] {"Start", "Login", "Community", "Help", "Exit"}, Phone.labels());
        Phone.choose("Exit");
        Phone.waitFor(Phone::ended);
    }
}
