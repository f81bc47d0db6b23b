package org.fenvonia.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.fenvonia.ksoap2.SoapEnvelope;
import org.fenvonia.ksoap2.serialization.SoapObject;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base of the transports: turns an envelope into request bytes and parses a response into an envelope.
 */
public abstract class Transport {

    protected String url;

    /** When true, the transport keeps the request and response text in requestDump and responseDump. */
    public boolean debug;

    public String requestDump;

    public String responseDump;

    private String xmlVersionTag = "";

    public Transport(String url) {
        this.url = url;
    }

    /**
     * The XML declaration written before the envelope; it should name SoapObject.defaultEncoding.
     */
    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    /**
     * The declaration followed by the envelope, encoded in SoapObject.defaultEncoding (UTF-8 when null).
     */
    protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(xmlVersionTag.getBytes());
        final XmlSerializer xw = new KXmlSerializer();
        xw.setOutput(bos, SoapObject.defaultEncoding == null ? "UTF-8" : SoapObject.defaultEncoding);
        envelope.write(xw);
        xw.flush();
        return bos.toByteArray();
    }

    /**
     * The response charset is taken from its XML declaration.
     */
    protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
        final XmlPullParser xp = new KXmlParser();
        xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xp.setInput(is, null);
        envelope.parse(xp);
    }

    public abstract void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException, HttpException;
}
