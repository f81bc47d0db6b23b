package org.fenvonia.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.1 envelope: the object written into the request Body and the object read from the response Body.
 */
public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
    public String xsd = "http://www.w3.org/2001/XMLSchema";

    /** The parsed response Body content: a SoapFault when the server answered with one. */
    public Object bodyIn;

    /** The object written into the request Body. */
    public Object bodyOut;

    /**
     * Only SOAP 1.1 (VER11) is spoken, so the version picks nothing.
     */
    public SoapEnvelope(int version) {
    }

    /**
     * True for "true" or "1", in any case and with surrounding blanks; false for anything else and null.
     */
    public static boolean stringToBoolean(String booleanAsString) {
        if (booleanAsString == null) {
            return false;
        }
        booleanAsString = booleanAsString.trim().toLowerCase();
        return booleanAsString.equals("1") || booleanAsString.equals("true");
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public abstract void write(XmlSerializer writer) throws IOException;

    public abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
