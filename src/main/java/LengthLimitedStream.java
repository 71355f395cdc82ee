/*
 * Caps reads from a wrapped stream at a byte count. Every read asks remaining how much it may
 * take. bytesRead counts only what the inner stream actually returned, so the cap holds across
 * mixed single-byte and bulk reads.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives at most the given number of bytes of the stream it wraps; a negative length means no
 * limit.
 */
final class LengthLimitedStream
    extends InputStream
{
    private final InputStream in;
    private final long length;
    private long bytesRead;

    public LengthLimitedStream(InputStream in, long length)
    {
        this.in = in;
        this.length = length;
    }

    public final long getBytesRead()
    {
        return bytesRead;
    }

    private int remaining(int wanted)
    {
        // With length 4 after 1 byte read, a request for 10 gets 3; with length -1 every request
        // passes unchanged.
        if (length < 0 || length - bytesRead >= wanted) {
            return wanted;
        }
        return (int)(length - bytesRead);
    }

    public final int read() throws IOException
    {
        if (remaining(1) == 0) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            bytesRead++;
        }
        return b;
    }

    public final int read(byte[] buffer, int offset, int count) throws IOException
    {
        int allowed = remaining(count);
        // A zero-byte request is passed through to the inner stream rather than reported as end of
        // stream.
        if (count > 0 && allowed == 0) {
            return -1;
        }
        int n = in.read(buffer, offset, allowed);
        // Only positive counts are added, so an inner -1 leaves the count as it was.
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }

    public final int available() throws IOException
    {
        return remaining(in.available());
    }

    public final void close() throws IOException
    {
        in.close();
    }
}
