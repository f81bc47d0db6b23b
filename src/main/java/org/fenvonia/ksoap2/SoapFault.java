package org.fenvonia.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP Fault answered by the server.
 */
public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    public String faultcode;

    public String faultstring;

    /** Holds the &lt;detail&gt; element as its child, or is null when the fault has none. */
    public Node detail;

    /**
     * Reads the children of the Fault element the parser stands on. The detail element comes last in a
     * SOAP 1.1 Fault and is read up to the end of the Fault.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            final String name = parser.getName();
            if (name.equals("detail")) {
                detail = new Node();
                detail.parse(parser);
                return;
            }
            final String text = parser.nextText();
            if (name.equals("faultcode")) {
                faultcode = text;
            } else if (name.equals("faultstring")) {
                faultstring = text;
            }
        }
    }

    public void write(XmlSerializer xw) throws IOException {
        xw.startTag(SoapEnvelope.ENV, "Fault");
        xw.startTag(null, "faultcode");
        xw.text("" + faultcode);
        xw.endTag(null, "faultcode");
        xw.startTag(null, "faultstring");
        xw.text("" + faultstring);
        xw.endTag(null, "faultstring");
        if (detail != null) {
            detail.write(xw);
        }
        xw.endTag(SoapEnvelope.ENV, "Fault");
    }

    @Override
    public String getMessage() {
        return faultstring;
    }
}
