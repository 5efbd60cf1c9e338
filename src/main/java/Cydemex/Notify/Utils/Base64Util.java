package Cydemex.Notify.Utils;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 text for authentication factors and compressed response bodies.
 */
public final class Base64Util
{
    private Base64Util()
    {
    }
    
    public static String encodeBytes(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }
    
    /**
     * Decodes length bytes from offset. Returns null when they are not Base64 text.
     */
    public static byte[] decode(byte[] source, int offset, int length)
    {
        try
        {
            return Base64.getDecoder().decode(Arrays.copyOfRange(source, offset, offset + length));
        }
        catch(final IllegalArgumentException ex)
        {
            return null;
        }
    }
}
