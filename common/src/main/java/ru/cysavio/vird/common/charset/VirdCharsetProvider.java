/*
 * Exposes the Crestron charset through the JDK charset provider interface under the single name
 * X-CRESTRON, with no aliases, and hands out one shared instance per provider object.
 */
package ru.cysavio.vird.common.charset;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.Iterator;

public class VirdCharsetProvider extends CharsetProvider {
    public static final String CRESTRON_CHARSET_NAME = "X-CRESTRON";

    private final Charset crestronCharset;

    {
        crestronCharset = new CrestronCharset(CRESTRON_CHARSET_NAME, new String[]{});
    }

    @Override
    public Charset charsetForName(String charsetName) {
        // The name match ignores case; any other name gets null so that lookup can move on to
        // other providers.
        if (charsetName.equalsIgnoreCase(CRESTRON_CHARSET_NAME)) return crestronCharset;
        return null;
    }

    @Override
    public Iterator<Charset> charsets() {
        return Arrays.asList(crestronCharset).iterator();
    }
}
