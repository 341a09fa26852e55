/*
 * Checks that XStreamCompact writes XML with no line breaks or indentation and that the XML reads
 * back to an equal object graph.
 */
package ru.cysavio.vird.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.thoughtworks.xstream.io.xml.DomDriver;

public class XStreamCompactTest {

    @Test
    public void writesWithoutFormattingAndReadsBack() {
        XStreamCompact xstream = new XStreamCompact(new DomDriver());
        // XStream only reads types it has been allowed; the list type is allowed here so fromXML
        // can rebuild it.
        xstream.allowTypes(new Class[]{ArrayList.class});
        // A nested list and an Integer make sure nesting and non-string elements survive, not only
        // flat strings.
        List<Object> value = new ArrayList<Object>(Arrays.asList("one", 2, new ArrayList<Object>(Arrays.asList("three"))));

        String xml = xstream.toXML(value);

        assertFalse(xml, xml.contains("\n"));
        // Two spaces in a row would be pretty-printing indentation.
        assertFalse(xml, xml.contains("  "));
        assertEquals(value, xstream.fromXML(xml));
    }
}
