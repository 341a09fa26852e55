package ru.cysavio.vird.common.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.CompactWriter;

import java.io.StringWriter;

// XStreamCompact is a version of XStream that uses
// com.thoughtworks.xstream.io.xml.CompactWriter
// the latter produces the output xml w/o any
// formatting and with significantly smaller size
// relative to formatted output 
// for every situation in which it is not necessary
// to format the xml, this XStreamCompact must be used
public class XStreamCompact extends XStream{

    @Override
    public String toXML(Object obj) {
        StringWriter buffer = new StringWriter();
        marshal(obj, new CompactWriter(buffer));
        buffer.flush();
        return buffer.toString();
    }

    public XStreamCompact(HierarchicalStreamDriver hierarchicalStreamDriver) {
        super( hierarchicalStreamDriver );
    }
}
