/*
 * Runs queued SOAP requests off the main thread on behalf of CABServiceHelper. Each work intent
 * carries a request id, a SoapObject and a ResultReceiver; the service posts the request to the
 * server, parks the raw reply bytes in the shared helper under that id and answers the receiver
 * with one of the REQUEST_ codes. A SOAP fault becomes a numeric error code plus a message in the
 * result bundle, while other failures send only a code.
 */
package de.fenvonia.callabike.apiclient.lib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.ExtendedJobIntentService;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike.R;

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

import timber.log.Timber;

public class CABService extends ExtendedJobIntentService {

    /**
     * Result codes sent to the ResultReceiver; the helper forwards them unchanged as RESULT_CODE
     * in its broadcast.
     */
    public static final int REQUEST_SUCCEEDED = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_SOAP_FAULT = -2;
    public static final int REQUEST_ERROR = -3;
    public static final int REQUEST_LOGIN_FAILED = -4;
    public static final int REQUEST_SERVER_OVERLOAD = -5;

    /**
     * Fault numbers whose message comes from a local string resource instead of the server's text.
     */
    private static final Map<Integer, Integer> errorMap = createMap();

    private static Map<Integer, Integer> createMap() {
        Map<Integer, Integer> errorMap = new HashMap<Integer, Integer>();
        errorMap.put(CABServiceHelper.RIGHTS, R.string.error_40203);
        errorMap.put(CABServiceHelper.BIKE_NOT_FOUND, R.string.error_40210);
        return errorMap;
    }

    public static void enqueueWork(Context context,
                                   Intent intent) {
        // Every enqueue for this service uses the fixed job id 2.
        enqueueWork(context, CABService.class, 2, intent);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only checks that some network is reported active, not that the server can be reached.
        return activeNetwork != null;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra(CABServiceHelper.RESULT_RECEIVER);
        // Without a network the request is never sent: the receiver gets REQUEST_ERROR with a
        // ConnectException under RESULT_ERROR.
        if (!isNetworkAvailable(getBaseContext())) {
            final Bundle resultBundle = new Bundle();
            final Exception exception = new ConnectException();
            resultBundle.putSerializable(CABServiceHelper.RESULT_ERROR, exception);
            receiver.send(REQUEST_ERROR, resultBundle);
            return;
        }

        executeRequest(intent.getLongExtra(CABServiceHelper.REQUEST_ID, -1),
                       (SoapObject) intent.getSerializableExtra(CABServiceHelper.REQUEST),
                       receiver);
    }

    private void executeRequest(final long requestId,
                                final SoapObject request,
                                final ResultReceiver receiver) {
        TraceLog.Log("cab", " executing " + requestId);
        // A new client is built per request from the URL at that moment, so an AppMode change
        // applies to the next request.
        Client cabSoapClient = new CABSoapClient(CABEndpointProvider.getServerUrl());

        Bundle resultBundle = new Bundle();
        try {
            TraceLog.Log("cabSOAP", "requestId:" + requestId + " request " + request);
            byte[] result = cabSoapClient.callRaw(request);
            TraceLog.Log("cabSOAP", "requestId:" + requestId + " response " + new String(result, "UTF-8"));
            // The bytes travel through the helper's pendingResults, not the bundle, which stays
            // empty; the caller fetches them with retrieveResult(requestId) after the broadcast.
            if (CABServiceHelper.current() != null) {
                CABServiceHelper.current().registerResult(requestId, result);
                receiver.send(REQUEST_SUCCEEDED, resultBundle);
            }
        } catch (SoapFault fault) {
            // The fault XML reaches the trace log only in debuggable builds; a write failure there
            // is printed and ignored.
            if (TraceLog.debuggable()) {
                KXmlSerializer serializer = new KXmlSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(new PrintWriter(writer));
                try {
                    fault.write(serializer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                TraceLog.Log("cabSOAP", "requestId:" + requestId + " error " + writer.toString());
            }

            int errorCode = retrieveErrorCode(fault);
            resultBundle.putInt(CABServiceHelper.RESULT_ERROR_CODE, errorCode);
            String errorMessage;
            // Example: a fault numbered 40210 gets the text of R.string.error_40210, while 40224
            // keeps the server's Text, or an empty string if none.
            Integer resId = errorMap.get(errorCode);
            if (resId != null) {
                errorMessage = getString(resId);
            } else {
                errorMessage = retrieveErrorMessage(fault);
            }
            resultBundle.putString(CABServiceHelper.RESULT_ERROR_MESSAGE, errorMessage);
            receiver.send(REQUEST_SOAP_FAULT, resultBundle);
        } catch (HttpException e) {
            Timber.e(e);
            receiver.send(REQUEST_SERVER_OVERLOAD, resultBundle);
        } catch (Exception e) {
            Timber.e(e);
            receiver.send(REQUEST_ERROR, resultBundle);
        }
    }

    /**
     * Reads the integer in the Number element under the fault detail's detail element; if the
     * lookup throws or Number is absent it returns CABServiceHelper.REQUEST_ERROR (40201), a
     * server code, unlike this class's REQUEST_ERROR (-3).
     */
    protected int retrieveErrorCode(SoapFault fault) {
        Element detail = null;
        Element errorElement = null;
        try {
            detail = fault.detail.getElement(null, "detail");
            errorElement = detail.getElement(null, "Number");
        } catch (RuntimeException e) {
            Timber.e(e);
            errorElement = null;
        }
        if (errorElement != null) {
            return Integer.parseInt(detail.getElement(null, "Number").getText(0));
        }
        return CABServiceHelper.REQUEST_ERROR;
    }

    /**
     * Same lookup as retrieveErrorCode but for the Text element, giving an empty string when it is
     * not found.
     */
    protected String retrieveErrorMessage(SoapFault fault) {
        String message = "";
        Element detail = null;
        Element errorElement = null;
        try {
            detail = fault.detail.getElement(null, "detail");
            errorElement = detail.getElement(null, "Text");
        } catch (RuntimeException e) {
            Timber.e(e);
            errorElement = null;
        }
        if (errorElement != null) {
            message = errorElement.getText(0);
        }
        return message;
    }

    /**
     * Client that sends a fixed custom user agent and keeps transport debugging off.
     */
    private static class CABSoapClient extends Client {

        public CABSoapClient(String url) {
            super(url);
            httpTransport.setCustomUserAgent("flinkster.android/3.0");
            httpTransport.debug = false;
        }

    }

}
