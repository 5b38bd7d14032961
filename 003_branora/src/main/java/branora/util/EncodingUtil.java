/*
 * Round-trips text through UTF-8 encoding and decoding, so well-formed text comes back unchanged
 * while the encoder replaces unpaired surrogates. The catch falls back to the platform default
 * charset.
 */
package branora.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class EncodingUtil {
    public static String toUTF8(String text) {
        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(text);
        // only the encoded bytes, not the whole backing array
        int offset = byteBuffer.arrayOffset() + byteBuffer.position();
        int length = byteBuffer.remaining();
        try {
            return new String(byteBuffer.array(), offset, length, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return new String(byteBuffer.array(), offset, length);
        }
    }
}
