/*
 * Tests the SOAP layer against a JDK HttpServer on a free local port. The server records each
 * request body and answers with whatever status and envelope the test set. One test has
 * CABServiceHelper build a customer-info request and recovers it from the job work item's Intent
 * after a trip through a Parcel. It sends that request with Client and checks both the XML sent
 * and the fields CustomerInfo reads back. Two more tests check that a fault answer raises
 * SoapFault with its detail, and that repeated elements parse as a list.
 */
package org.fenvonia.ksoap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.CustomerInfo;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.fenvonia.ksoap2.serialization.SoapObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A request built by CABServiceHelper, carried as an Intent extra and sent by Client to a local HTTP server;
 * its answer (a result or a fault) read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SoapRoundTripTest.RecordingWorkItem.class)
public class SoapRoundTripTest {

    /** Keeps the Intent of the last job work made, i.e. the enqueued work. */
    @Implements(JobWorkItem.class)
    public static class RecordingWorkItem {
        /**
         * Static so the test can read it after the helper has built the item; each new JobWorkItem
         * overwrites it.
         */
        static Intent work;
        /**
         * Robolectric injects the JobWorkItem being constructed, which the real constructor call
         * below needs.
         */
        @RealObject JobWorkItem real;

        @Implementation
        protected void __constructor__(Intent intent) {
            work = intent;
            // Runs JobWorkItem's own constructor, so the item is still built normally for the code
            // that enqueues it.
            Shadow.invokeConstructor(JobWorkItem.class, real, ClassParameter.from(Intent.class, intent));
        }
    }

    /**
     * String.format fills %s with the body element; the answer uses prefix e, while the request
     * sent uses v, as the regex below expects.
     */
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope"
            + " xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<e:Body>%s</e:Body></e:Envelope>";

    private HttpServer server;
    private String requestBody;
    private int status;
    private String answer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back in call through getAddress; backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Decoded as ISO-8859-1, the encoding the request's XML declaration names, so every
            // byte maps to one character.
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // status and answer must be set before a request is sent; the handler reads them on
            // the server's thread.
            final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Passing the exact length sends a fixed-length body rather than a chunked one.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once, so no exchange outlives the test.
        server.stop(0);
    }

    /**
     * Sends the request to the local server and returns the raw response bytes, which each test
     * parses itself.
     */
    private byte[] call(SoapObject request) throws Exception {
        return new Client("http://127.0.0.1:" + server.getAddress().getPort() + "/").callRaw(request);
    }

    @Test
    public void helperRequestTravelsAsIntentExtraAndItsAnswerIsRead() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        CABServiceHelper.EnsureCurrent(PreferenceManager.getDefaultSharedPreferences(context), context);
        // logout followed by updateLoginData leaves a customer with number 1234567 and no
        // password, so the request carries a nil Password.
        CustomerData.logout();
        CustomerData.getCurrent().updateLoginData("1234567", null, null, false);
        // The helper does not send here; it enqueues job work, whose Intent the shadow keeps.
        CABServiceHelper.current().getCustomerInfo();
        final Parcel parcel = Parcel.obtain();
        // Writing the Intent to a Parcel and reading it back serializes the extra, so the
        // SoapObject used is a copy that must survive that trip.
        RecordingWorkItem.work.writeToParcel(parcel, 0);
        // Rewinds the parcel, so reading starts at the first byte written.
        parcel.setDataPosition(0);
        final SoapObject request = (SoapObject) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra(CABServiceHelper.REQUEST);
        status = 200;
        // persCode is nil, Reservation is empty and Bikes has one item, so the assertions below
        // cover the null, empty and list cases.
        answer = String.format(ENVELOPE, "<r:CABSERVER.getCustomerInfoResponse xmlns:r=\"urn:cab\"><return><UID>C7</UID>"
                + "<Saldo><Balance><Value>1250</Value><Currency>EUR</Currency></Balance></Saldo><persCode xsi:nil=\"true\"/>"
                + "<Bikes><item><Bike><Number>4711</Number></Bike><OpeningCode>1234</OpeningCode><TripDuration>600</TripDuration>"
                + "</item></Bikes><RentingAllowed>1</RentingAllowed><Reservation/></return></r:CABSERVER.getCustomerInfoResponse>");

        final CustomerInfo info = new CustomerInfo();
        info.readFromRawResponse(call(request));

        // The pattern allows any namespace ending in /hal2_cabserver/, any user and password, and
        // any UTC millisecond RequestTime. With the ^ anchor, find() still requires the XML
        // declaration at the very start.
        assertTrue(requestBody, Pattern.compile("^<\\?xml version=\"1.0\" encoding=\"ISO-8859-1\"\\?>.*<v:Body>"
                + "<n0:CABSERVER.getCustomerInfo xmlns:n0=\"[^\"]*/hal2_cabserver/\"><CommonParams><UserData><User>[^<]*</User>"
                + "<Password>[^<]*</Password></UserData><LanguageUID>1</LanguageUID>"
                + "<RequestTime>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z</RequestTime><Version>2</Version></CommonParams>"
                + "<CustomerData><Number>1234567</Number><PhoneUserEdited>true</PhoneUserEdited><Password i:nil=\"true\" />"
                + "</CustomerData></n0:CABSERVER.getCustomerInfo></v:Body>").matcher(requestBody).find());
        assertEquals("C7", info.getConciergeUID());
        // The nil persCode element reads back as null.
        assertNull(info.getPrivateCode());
        assertEquals(1250, info.getSaldo().balance.getValue());
        assertEquals("4711", info.getBikes().get(0).getBikeNumber());
        assertEquals("1234", info.getBikes().get(0).getBikeCode());
        assertTrue(info.isRentingAllowed());
        assertTrue(info.getReservations().isEmpty());
    }

    @Test
    public void faultAnswerThrowsSoapFaultWithDetail() throws Exception {
        // The fault is answered with HTTP status 500.
        status = 500;
        answer = String.format(ENVELOPE, "<e:Fault><faultcode>e:Server</faultcode><faultstring>unknown bike</faultstring>"
                + "<detail><Number>40210</Number><Text>Rad unbekannt</Text></detail></e:Fault>");
        try {
            call(new SoapObject("urn:cab", "CABSERVER.getBikeInfo").addProperty("BikeNumber", "4711"));
            // Reached only if no SoapFault was thrown.
            fail();
        } catch (SoapFault fault) {
            // detail holds the fault's detail element, whose children are read by name with no
            // namespace.
            final Element detail = fault.detail.getElement(null, "detail");
            assertEquals("40210", detail.getElement(null, "Number").getText(0));
            assertEquals("Rad unbekannt", detail.getElement(null, "Text").getText(0));
            assertEquals("unknown bike", fault.getMessage());
        }
    }

    @Test
    public void repeatedItemsWhoseFieldsAreAllStructsStayItems() throws Exception {
        // Two sibling Reservation elements whose children are all structs must come back as two
        // list entries, in document order.
        final SoapObject two = SoapObject.parseResponse(String.format(ENVELOPE, "<r:CABSERVER.getCustomerInfoResponse xmlns:r=\"urn:cab\"><return>"
                + "<Reservation><Bike><Number>4711</Number></Bike><Station><UID>S1</UID></Station></Reservation>"
                + "<Reservation><Bike><Number>4712</Number></Bike><Station><UID>S2</UID></Station></Reservation>"
                + "</return></r:CABSERVER.getCustomerInfoResponse>").getBytes(StandardCharsets.UTF_8));
        assertEquals(2, two.getPropertyList("Reservation").size());
        assertEquals("4712", ((SoapObject) two.getPropertyList("Reservation").get(1).getProperty("Bike")).getProperty("Number").toString());
        // A single Reservation must still be a one-entry list rather than a lone property.
        final SoapObject one = SoapObject.parseResponse(String.format(ENVELOPE, "<r:CABSERVER.getCustomerInfoResponse xmlns:r=\"urn:cab\"><return>"
                + "<Reservation><Bike><Number>4711</Number></Bike><Station><UID>S1</UID></Station></Reservation>"
                + "</return></r:CABSERVER.getCustomerInfoResponse>").getBytes(StandardCharsets.UTF_8));
        assertEquals(1, one.getPropertyList("Reservation").size());
    }
}
