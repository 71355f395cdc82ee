import java.io.ByteArrayOutputStream;

/**
 * Growing byte output that AdCache writes a stored ad into.
 */
final class ByteBuffer
    extends ByteArrayOutputStream
{
    public ByteBuffer(int size)
    {
        super(size);
    }

    public final byte[] toBytes()
    {
        return toByteArray();
    }
}
