/*
 * Wraps one HttpTransportSE bound to a server URL and sends SoapObject requests through it. Each
 * request gets a fresh serialization envelope with a date mapping and implicit types, with the
 * request set as the outgoing body, and the envelope goes to the transport with no SOAP action.
 * call lets the transport parse the reply and returns its body as a SoapObject, while callRaw
 * returns the reply bytes as received. trustAllHttpsCertificates is static and changes the
 * process-wide default socket factory of HttpsURLConnection, separately from any client instance.
 */
package org.fenvonia.ksoap2;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.fenvonia.ksoap2.serialization.MarshalDate;
import org.fenvonia.ksoap2.serialization.SoapObject;
import org.fenvonia.ksoap2.serialization.SoapSerializationEnvelope;
import org.fenvonia.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client is a simple class for connecting to SOAP-Service and returning a {@link SoapObject}.
 */
public class Client {

    /**
     * Created once in the constructor and reused by both call and callRaw; protected so subclasses
     * can reach it.
     */
    protected org.fenvonia.ksoap2.transport.HttpTransportSE httpTransport;
    private String serverURL;

    /**
     * serverURL must be assigned before initTransport runs, because initTransport reads it to
     * build the transport.
     */
    public Client(String baseURL) {
        serverURL = baseURL;
        httpTransport = initTransport();
    }

    public SoapObject call(SoapObject request) throws SoapFault, XmlPullParserException, IOException, HttpException {
        final SoapSerializationEnvelope envelope = initEnvelope();
        envelope.setOutputSoapObject(request);

        // A null SOAP action makes the transport send an empty quoted SOAPAction header.
        httpTransport.call(null, envelope);

        // The cast throws ClassCastException if the parsed response is not a SoapObject.
        final SoapObject response = (SoapObject) envelope.getResponse();
        return response;
    }

    public byte[] callRaw(SoapObject request) throws IOException, HttpException {
        final SoapSerializationEnvelope envelope = initEnvelope();
        envelope.setOutputSoapObject(request);

        final byte[] response = httpTransport.callRaw(null,envelope);
        return response;
    }

    /**
     * A new envelope is built for every request, so no envelope state is shared between calls.
     */
    private SoapSerializationEnvelope initEnvelope() {
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

        // xsd:dateTime values are read and written through MarshalDate
        envelope.addMapping(envelope.xsd, "dateTime", MarshalDate.DATE_CLASS, new MarshalDate());
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);
        return envelope;
    }

    private HttpTransportSE initTransport() {
        final HttpTransportSE ht = new HttpTransportSE(serverURL);
        // Falls back to UTF-8 when no default encoding is set, so the XML declaration always names
        // an encoding.
        String encoding = SoapObject.defaultEncoding == null ? "UTF-8" : SoapObject.defaultEncoding;
        ht.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
        return ht;
    }

    public static void trustAllHttpsCertificates() {
        final SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the JDK use its default ones; the resulting factory
            // then applies to every HttpsURLConnection opened afterwards.
            sc.init(null, null, new java.security.SecureRandom());
        } catch (GeneralSecurityException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new IllegalStateException(e.getMessage());
        }
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
