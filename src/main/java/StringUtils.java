/*
 * Splits a string into pieces at a single character, keeping or dropping empty pieces.
 */
import java.util.Vector;

final class StringUtils
{
    /**
     * Splits text at each separator; with dropEmpty, empty pieces are left out.
     */
    public static String[] split(String text, char separator, boolean dropEmpty)
    {
        Vector pieces = new Vector();
        int start = 0;
        // The loop runs one past the end so the last piece is closed off; "15000," gives "15000"
        // and "", and dropEmpty leaves out the "".
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                String piece = text.substring(start, i);
                if (!dropEmpty || piece.length() > 0) {
                    pieces.addElement(piece);
                }
                start = i + 1;
            }
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
