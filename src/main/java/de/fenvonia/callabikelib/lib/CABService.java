/*
 * Runs queued SOAP requests one after another on the IntentService worker thread and reports each
 * outcome through the ResultReceiver carried in the intent. On success the raw response bytes are
 * handed to the CABServiceHelper singleton under the request id, and only a status code travels
 * back through the receiver. SOAP faults are decoded into a server error number and message, with
 * local string resources replacing the server text for the codes in errorMap. Failures in HTTP, in
 * the network or in anything else are reported only as negative status codes.
 */
package de.fenvonia.callabikelib.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabikelib.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.fenvonia.ksoap2.Client;
import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;

public class CABService extends IntentService {
    /**
     * Status values passed to ResultReceiver.send as its resultCode; CABServiceHelper forwards
     * them unchanged in its broadcast.
     */
    public static final int REQUEST_SUCCEEDED = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_SOAP_FAULT = -2;
    public static final int REQUEST_ERROR = -3;
    public static final int REQUEST_LOGIN_FAILED = -4;
    public static final int REQUEST_SERVER_OVERLOAD = -5;
    /**
     * Server fault numbers that are shown with a local string resource instead of the server's own
     * Text; any other number falls back to the fault text.
     */
    private static final Map<Integer, Integer> errorMap = createMap();

    private static Map<Integer, Integer> createMap() {
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        result.put(CABServiceHelper.RIGHTS, R.string.error_40203);
        result.put(CABServiceHelper.BIKE_NOT_FOUND, R.string.error_40210);
        return result;
    }

    public CABService() {
        super("CABService");
    }

    private boolean isNetworkAvailable(Context context) {
        // A null active network is treated as offline; any non-null network counts as available.
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(CABServiceHelper.RESULT_RECEIVER);
        if (!isNetworkAvailable(this.getBaseContext())) {
            // no connection: report the error without calling the server
            Bundle resultData = new Bundle();
            // A fresh ConnectException goes into the bundle as a Serializable, so receivers can
            // tell offline from other errors by its type.
            ConnectException excp = new ConnectException();
            resultData.putSerializable(CABServiceHelper.RESULT_ERROR, excp);
            receiver.send(REQUEST_ERROR, resultData);
            return;
        }

        // A missing id extra becomes -1, which is then used as an ordinary key in registerResult.
        long requestId = intent.getLongExtra(CABServiceHelper.REQUEST_ID, -1);
        SoapObject request = (SoapObject) intent.getSerializableExtra(CABServiceHelper.REQUEST);
        this.executeRequest(requestId, request, receiver);
    }

    private void executeRequest(long requestId, SoapObject request, ResultReceiver receiver) {
        TraceLog.Log("cab", " executing " + requestId);
        // A new client is built per request, so the server URL reflects AppMode at the moment the
        // request runs.
        CABSoapClient client = new CABSoapClient(CABEndpointProvider.getServerUrl());
        Bundle resultData = new Bundle();
        try {
            TraceLog.Log("cabSOAP", "requestId:" + requestId + " request " + request);
            byte[] result = client.callRaw(request);
            // The bytes are decoded as UTF-8 only for the trace log; the undecoded array is what
            // gets stored.
            TraceLog.Log("cabSOAP", "requestId:" + requestId + " response " + new String(result, "UTF-8"));
            // The result is stored before the receiver is signalled, so a listener reacting to the
            // broadcast can call retrieveResult at once. If the helper has not been created,
            // nothing is stored and the receiver is not called.
            if (CABServiceHelper.current() != null) {
                CABServiceHelper.current().registerResult(requestId, result);
                // The bundle stays empty on success; the response itself is read back through
                // retrieveResult.
                receiver.send(REQUEST_SUCCEEDED, resultData);
            }
        } catch (SoapFault soapFault) {
            // Serializes the fault to XML only for debug tracing; a write failure there is printed
            // and does not change the reported outcome.
            if (TraceLog.debuggable()) {
                StringWriter errors = new StringWriter();
                KXmlSerializer serializer = new KXmlSerializer();
                PrintWriter writer = new PrintWriter(errors);
                serializer.setOutput(writer);
                try {
                    soapFault.write(serializer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                TraceLog.Log("cabSOAP", "requestId:" + requestId + " error " + errors.toString());
            }

            // Example: a fault whose Number is 40203 finds RIGHTS in errorMap and sends the text
            // of R.string.error_40203; a fault with 40212 has no entry, so the server's Text is
            // sent.
            int errorCode = retrieveErrorCode(soapFault);
            resultData.putInt(CABServiceHelper.RESULT_ERROR_CODE, errorCode);
            Integer resourceCode = errorMap.get(errorCode);
            String errorMessage;
            if (resourceCode != null) {
                errorMessage = getString(resourceCode);
            } else {
                errorMessage = retrieveErrorMessage(soapFault);
            }
            resultData.putString(CABServiceHelper.RESULT_ERROR_MESSAGE, errorMessage);
            receiver.send(REQUEST_SOAP_FAULT, resultData);

        } catch (HttpException e) {
            // HTTP-level failures are reported as server overload with an empty bundle.
            e.printStackTrace();
            receiver.send(REQUEST_SERVER_OVERLOAD, resultData);
        } catch (Exception e) {
            // Any other failure, including I/O errors, sends REQUEST_ERROR with no error details
            // in the bundle.
            e.printStackTrace();
            receiver.send(REQUEST_ERROR, resultData);
        }
    }

    /**
     * Reads detail/Number from the fault. If the element is missing or the lookup throws, it
     * returns 40201 (CABServiceHelper.REQUEST_ERROR), which differs from this class's
     * REQUEST_ERROR of -3.
     */
    protected int retrieveErrorCode(SoapFault sf) {
        int result = CABServiceHelper.REQUEST_ERROR;
        Element detail = null;
        Element errorElement = null;
        try {
            detail = (Element) sf.detail.getElement(null, "detail");
            errorElement = detail.getElement(null, "Number");
            if (null == errorElement) {
                return(result);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return(result);
        }
        // Takes the first text child of Number and parses it as a decimal integer.
        String errorNumberText = detail.getElement(null, "Number").getText(0);
        result = Integer.parseInt(errorNumberText);
        return result;
    }

    /**
     * Reads detail/Text by the same path as retrieveErrorCode, and returns an empty string when
     * the element is missing or the lookup throws.
     */
    protected String retrieveErrorMessage(SoapFault sf) {
        String result = "";
        Element detail = null;
        Element errorElement = null;
        try {
            detail = (Element) sf.detail.getElement(null, "detail");
            errorElement = detail.getElement(null, "Text");
            if (null == errorElement) {
                return(result);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return(result);
        }
        result = detail.getElement(null, "Text").getText(0);
        return result;
    }

    /**
     * SOAP client that sends a fixed User-Agent and turns off transport debugging.
     */
    private static class CABSoapClient extends Client {

        public CABSoapClient(String serverURL) {
            super(serverURL);
            this.httpTransport.setCustomUserAgent("flinkster.android/3.0");
            this.httpTransport.debug = false;
        }
    }
}
