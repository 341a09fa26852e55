/*
 * Checks the X-CRESTRON charset looked up by name through the standard Charset API. It checks one
 * byte per character for punctuation, line breaks and Cyrillic, and a lossless round trip for
 * those characters. It also checks that plain ASCII decodes unchanged, that long text written
 * through a Writer keeps its length, and that characters the charset cannot encode come back as
 * "?".
 */
package ru.cysavio.vird.common.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.junit.Test;

public class CrestronCharsetTest {
    private final Charset crestron = Charset.forName("X-CRESTRON");

    @Test
    public void punctuationTravelsAsSubstitutesAndCyrillicAsWindows1251() {
        // Eleven characters: six punctuation and line-break characters, then five Cyrillic
        // letters; the expected array below has exactly eleven bytes, one per character.
        String text = "(),\"\r\nЛампа";
        byte[] bytes = text.getBytes(crestron);
        assertArrayEquals(new byte[]{(byte) 0xaf, (byte) 0xb4, (byte) 0x9c, (byte) 0xac, (byte) 0xa4, (byte) 0xa2,
                (byte) 0xcb, (byte) 0xe0, (byte) 0xec, (byte) 0xef, (byte) 0xe0}, bytes);
        assertEquals(text, new String(bytes, crestron));
        // Bytes produced by US-ASCII for letters, digits and a space must decode to the same text,
        // so plain command words pass through the charset untouched.
        assertEquals("1 SwitchGet", new String("1 SwitchGet".getBytes(Charset.forName("US-ASCII")), crestron));
    }

    @Test
    public void longTextThroughAWriterAndUnmappableCharactersLoseNoBytes() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each chunk is 14 characters, and the loop stops at the first length of at least 20000:
        // 1429 chunks give 20006 characters.
        while (text.length() < 20000) {
            text.append("(Лампа-0,1,5),");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(out, crestron);
        writer.write(text.toString());
        writer.flush();
        // One byte per character means 20006 bytes; any bytes dropped or doubled where the encoder
        // works through the text piece by piece would change this count.
        assertEquals(text.length(), out.size());
        assertEquals(text.toString(), new String(out.toByteArray(), crestron));
        // String.getBytes replaces an unmappable character with the charset's replacement, which
        // decodes back as "?" while its neighbours survive.
        assertEquals("Лампа?1", new String("Лампа\u4e2d1".getBytes(crestron), crestron));
        // A lone high surrogate is malformed input; it is replaced the same way, and the "b" after
        // it is not swallowed.
        assertEquals("a?b", new String("a\ud800b".getBytes(crestron), crestron));
    }
}
