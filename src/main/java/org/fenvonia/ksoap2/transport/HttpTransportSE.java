/*
 * Sends a serialized SOAP envelope as an HTTP POST over HttpURLConnection and reads the reply.
 * Both call paths build the request bytes, configure the connection in setupConnection and write
 * the body. They then map the status code: -1 becomes IOException, 503 becomes HttpException, 500
 * reads the error stream and any other code the normal stream. call parses the reply into the
 * envelope. callRaw buffers the reply, requires "Envelope" in it, parses it only to raise a
 * SoapFault when "Fault" appears, and returns the bytes. requestDump and responseDump are filled
 * only when debug is on.
 */
package org.fenvonia.ksoap2.transport;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpException;
import org.fenvonia.ksoap2.SoapEnvelope;
import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;
import org.fenvonia.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HttpURLConnection based transport that posts the serialized envelope and parses the response,
 * or hands back the raw response bytes via {@link #callRaw(String, SoapSerializationEnvelope)}.
 */
public class HttpTransportSE extends Transport {

    /**
     * Null means getCustomUserAgent reports the default agent string.
     */
    private String customUserAgent = null;

    public HttpTransportSE(String url) {
        super(url);
    }

    private final HttpURLConnection setupConnection(String soapAction, SoapEnvelope envelope, byte requestData[]) throws IOException {
        // a missing SOAPAction is sent as an empty quoted string
        if (soapAction == null) {
            soapAction = "\"\"";
        }
        final URL u = new URL(url);
        final HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("User-Agent", getCustomUserAgent());
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type", "text/xml");
        // The Connection: close header is only sent on API level 17 and above, asking the server
        // to close the connection after each response.
        if (Build.VERSION.SDK_INT >= 17) {
            connection.setRequestProperty("Connection", "close");
        }
        connection.setConnectTimeout(10 * 1000); // 10s
        connection.setReadTimeout(30 * 1000); // 30s
        // Content-Length is taken from the serialized body, so requestData must be exactly the
        // bytes written later.
        connection.setRequestProperty("Content-Length", "" + requestData.length);
        connection.setRequestMethod("POST");
        return connection;
    }

    /**
     * Logs at most the first 600 characters of the message, in chunks of 200.
     */
    protected void log(String tag, String message) {
        int i = 0;
        int max = Math.min(message.length(), 600);
        while (i < max) {
            int mm = message.length();
            // Java evaluates the substring start before i += 200 runs, so a 450-character message
            // logs 0-200, 200-400 and 400-450. mm caps the last chunk at the message end, anything
            // past 600 characters is dropped, and an empty message logs nothing.
            Log.d(tag, message.substring(i, Math.min(mm, i += 200)));
        }
    }

    @Override
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException, HttpException {
        final byte[] requestData = createRequestData(envelope);
        // responseDump is cleared here so a dump left by an earlier call is not read for this one.
        requestDump = debug ? new String(requestData) : null;
        responseDump = null;
        HttpURLConnection connection = null;
        if (debug) {
            log("http", "request length " + Integer.toString(requestData.length));
            log("http", requestDump);
        }
        connection = setupConnection(soapAction, envelope, requestData);
        connection.connect();
        final OutputStream os = connection.getOutputStream();
        os.write(requestData, 0, requestData.length);
        os.flush();
        os.close();

        int responseCode = -1;
        InputStream inputstream = null;
        // getResponseCode returns -1 when no status can be read from the reply, which is treated
        // as a failed connection.
        responseCode = connection.getResponseCode();
        if (responseCode == -1) {
            connection.disconnect();
            throw new IOException("Connection failed");
        }
        if (responseCode == 503) {
            throw new HttpException();
        }
        if (responseCode == 500) {
            // On 500 the body is read through getErrorStream, because getInputStream throws for
            // error status codes.
            inputstream = connection.getErrorStream();
        } else {
            inputstream = connection.getInputStream();
        }
        if (debug) {
            // In debug mode the whole body is buffered so it can be logged and then parsed from an
            // in-memory copy, since the network stream can be read only once.
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buf = new byte[256];
            for (;;) {
                final int rd = inputstream.read(buf, 0, 256);
                if (rd == -1) {
                    break;
                }
                bos.write(buf, 0, rd);
            }
            bos.flush();
            final byte[] response = bos.toByteArray();
            responseDump = new String(response);
            log("http response", responseDump);
            if (responseDump.length() == 0) {
                log("http", "zero length response");
            }
            inputstream.close();
            inputstream = new ByteArrayInputStream(response);
        }
        // The envelope is filled from the stream before the stream is closed and the connection is
        // dropped.
        parseResponse(envelope, inputstream);
        inputstream.close();
        connection.disconnect();
    }

    public byte[] callRaw(String soapAction, SoapSerializationEnvelope envelope) throws SoapFault, IOException, HttpException {
        final byte[] requestData = createRequestData(envelope);
        responseDump = null;
        requestDump = null;
        HttpURLConnection connection = null;
        if (debug) {
            requestDump = new String(requestData);
            log("http", "request length " + Integer.toString(requestData.length));
            log("http", requestDump);
        }
        connection = setupConnection(soapAction, envelope, requestData);
        // A chunk length of 0 lets HttpURLConnection choose its default chunk size when streaming
        // the body.
        connection.setChunkedStreamingMode(0);
        connection.connect();
        final OutputStream os = connection.getOutputStream();
        os.write(requestData, 0, requestData.length);
        os.flush();
        os.close();
        int responseCode = -1;
        try {
            // If reading the status fails, each catch block logs the error and asks once more; a
            // second failure propagates to the caller. For FileNotFoundException, the header
            // fields are requested first.
            responseCode = connection.getResponseCode();
        } catch (FileNotFoundException e) {
            log("http", "file not found on response code");
            e.printStackTrace();
            connection.getHeaderFields();
            responseCode = connection.getResponseCode();
            log("http", "got response code " + responseCode);
        } catch (Exception e) {
            log("http", "exception on response code");
            e.printStackTrace();
            responseCode = connection.getResponseCode();
            log("http", "got response code " + responseCode);
        }
        if (responseCode == -1) {
            connection.disconnect();
            throw new IOException("Connection failed");
        }
        if (responseCode == 503) {
            log("http", "Server overload");
            throw new HttpException();
        }
        InputStream inputstream = null;
        if (responseCode == 500) {
            inputstream = connection.getErrorStream();
        } else {
            inputstream = connection.getInputStream();
        }
        // Unlike call, this path always buffers the reply, because the bytes are the return value
        // and may also be parsed below.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buf = new byte[256];
        for (;;) {
            final int rd = inputstream.read(buf, 0, 256);
            if (rd == -1) {
                break;
            }
            bos.write(buf, 0, rd);
        }
        inputstream.close();
        connection.disconnect();
        bos.flush();
        final byte[] response = bos.toByteArray();
        if (debug) {
            // The dump is decoded with SoapObject.defaultEncoding rather than the platform default
            // used in call.
            responseDump = new String(response, SoapObject.defaultEncoding);
            log("http response", responseDump);
            if (responseDump.length() == 0) {
                log("http", "zero length response");
            }
        }
        // the response is rejected unless the expected marker is found in it
        final int envelopeLength = KMPMatch.indexOf(response, "Envelope".getBytes());
        final int signatureLength = KMPMatch.indexOf(response, "Fault".getBytes());
        if (envelopeLength <= 0) {
            throw new HttpException();
        }
        // Parsing happens only to surface faults. If the parsed body is a SoapFault it is thrown,
        // and an XML parse error is printed and ignored. Otherwise the raw bytes are returned
        // unchanged; a "Fault" found only at offset 0 is not checked.
        if (signatureLength > 0) {
            final ByteArrayInputStream substream = new ByteArrayInputStream(response);
            try {
                parseResponse(envelope, substream);
                if (envelope.bodyIn instanceof SoapFault) {
                    throw (SoapFault) envelope.bodyIn;
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            substream.close();
        }
        return response;
    }

    public String getCustomUserAgent() {
        // Returns "kSOAP/2.0" until a custom agent is set; setting null restores that default.
        return customUserAgent == null ? "kSOAP/2.0" : customUserAgent;
    }

    public void setCustomUserAgent(String newCustomUserAgent) {
        customUserAgent = newCustomUserAgent;
    }

    /**
     * Knuth-Morris-Pratt search for a byte pattern.
     */
    static class KMPMatch {
        /**
         * Finds the first occurrence of the pattern in the text.
         */
        public static int indexOf(byte[] data, byte[] pattern) {
            // Scans data once while j counts how many pattern bytes currently match; on a
            // mismatch, j falls back through the failure table instead of rescanning data. For
            // data "xFault" and pattern "Fault", j reaches 5 at i = 5, giving 5 - 5 + 1 = 1. Empty
            // data returns -1 before the scan.
            final int[] failure = computeFailure(pattern);
            if (data.length == 0) {
                return -1;
            }
            int j = 0;
            for (int i = 0; i < data.length; i++) {
                while (j > 0 && pattern[j] != data[i]) {
                    j = failure[j - 1];
                }
                if (pattern[j] == data[i]) {
                    j++;
                }
                if (j == pattern.length) {
                    return i - pattern.length + 1;
                }
            }
            return -1;
        }

        /**
         * Computes the failure function using a boot-strapping process, where the pattern is matched against itself.
         */
        private static int[] computeFailure(byte[] pattern) {
            // failure[i] is the length of the longest proper prefix of the pattern that is also a
            // suffix of pattern[0..i]; for "ABAB" it is {0,0,1,2}. For "Envelope" and "Fault",
            // whose prefixes never repeat byte for byte, it is all zeros.
            final int[] failure = new int[pattern.length];
            int j = 0;
            for (int i = 1; i < pattern.length; i++) {
                while (j > 0 && pattern[j] != pattern[i]) {
                    j = failure[j - 1];
                }
                if (pattern[j] == pattern[i]) {
                    j++;
                }
                failure[i] = j;
            }
            return failure;
        }
    }
}
