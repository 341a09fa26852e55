package ru.cysavio.vird.common.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;

public class CrestronCharsetTest {
    private final Charset crestron = Charset.forName("X-CRESTRON");

    @Test
    public void punctuationTravelsAsSubstitutesAndCyrillicAsWindows1251() {
        String text = "(),\"\r\nЛампа";
        byte[] bytes = text.getBytes(crestron);
        assertArrayEquals(new byte[]{(byte) 0xaf, (byte) 0xb4, (byte) 0x9c, (byte) 0xac, (byte) 0xa4, (byte) 0xa2,
                (byte) 0xcb, (byte) 0xe0, (byte) 0xec, (byte) 0xef, (byte) 0xe0}, bytes);
        assertEquals(text, new String(bytes, crestron));
        assertEquals("1 SwitchGet", new String("1 SwitchGet".getBytes(Charset.forName("US-ASCII")), crestron));
    }
}
