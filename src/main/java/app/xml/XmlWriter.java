/*
 * XML writer contract where setOutput and setFeature configure output, while startTag, attribute
 * and text return a writer so calls can chain.
 */
package app.xml;

import java.io.OutputStream;

/**
 * Writer for XML output.
 */
public interface XmlWriter {
    XmlWriter startTag(String ns, String name);
    void setOutput(OutputStream os, String charset);
    XmlWriter attribute(String ns, String name, String value);
    XmlWriter text(String value, String charset);
    void setFeature(String key, Boolean value);

    void endDocument();
}
