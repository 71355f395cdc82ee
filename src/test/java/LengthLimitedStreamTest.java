/*
 * Reads six bytes through a cap of 4 and through no cap.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LengthLimitedStreamTest
{
    @Test
    public void givesAtMostTheLengthAndANegativeLengthHasNoLimit() throws Exception
    {
        byte[] data = {1, 2, 3, 4, 5, 6};
        LengthLimitedStream limited = new LengthLimitedStream(new ByteArrayInputStream(data), 4);
        byte[] buffer = new byte[10];
        assertEquals(1, limited.read());
        // After one byte only 3 of the 4 remain, though the buffer holds 10.
        assertEquals(3, limited.read(buffer, 0, buffer.length));
        assertEquals(-1, limited.read());
        // Once the cap is reached, both read forms report end of stream.
        assertEquals(-1, limited.read(buffer, 0, buffer.length));
        assertEquals(4, limited.getBytesRead());

        LengthLimitedStream unknown = new LengthLimitedStream(new ByteArrayInputStream(data), -1);
        // With -1 all six bytes come through, then the inner stream's own end.
        assertEquals(6, unknown.read(buffer, 0, buffer.length));
        assertEquals(-1, unknown.read());
    }
}
