/*
 * Runs the API client against the backend replacement, which is reset before each test so
 * accounts, codes and balances start fresh. Each test drives one scenario through the client:
 * SMS-code login per device, crediting by PIN and paying a cart, a stale token, message counts,
 * and promotion serialization. Failures are checked through assertFailsWith by the API code that
 * APIExceptions carries. Two tests need no backend: one answers with a bare local HTTP server, and
 * one parses a History date under a fixed time zone.
 */
package com.renvator.apimyjoxko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;
import com.renvator.apimyjoxko.apiobjects.CartValidation;
import com.renvator.apimyjoxko.apiobjects.History;
import com.renvator.apimyjoxko.apiobjects.HistoryOperationType;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Message;
import com.renvator.apimyjoxko.apiobjects.Promotion;
import com.renvator.apimyjoxko.apiobjects.TopupOperator;
import com.renvator.apimyjoxko.apiobjects.TopupOperatorProduct;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import backend.Backend;

/** The library's calls against the backend replacement (stubs/backend). */
@RunWith(RobolectricTestRunner.class)
public class APIBackendTest {

    /**
     * Sent with country 2 on every login; the backend's lastCode looks up the SMS code by this
     * number.
     */
    private static final String NUMBER = "221771234567"; // Senegal, Orange
    private static final int SENEGAL = 2;

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Called before every test, and reset then clears the state left by earlier tests.
        backend = Backend.startForTests();
        backend.reset();
    }

    /**
     * Passes only when the call throws APIExceptions with exactly this code; a call that returns,
     * or one that throws another exception type, fails the test.
     */
    private static void assertFailsWith(int code, ThrowingRunnable call) throws Exception {
        try {
            call.run();
            fail("expected " + code);
        } catch (APIExceptions e) {
            assertEquals(code, e.getAPICode());
        }
    }

    /**
     * Lets lambdas and method references that throw checked exceptions be passed to
     * assertFailsWith, which Runnable would not allow.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * The first attempt without a code must answer 457 so the backend issues an SMS code; the
     * second attempt uses the code it recorded.
     */
    private Login logIn(String device) throws Exception {
        assertFailsWith(457, () -> new API().login(NUMBER, device, SENEGAL, null));
        return new API().login(NUMBER, device, SENEGAL, backend.lastCode(NUMBER));
    }

    @Test
    public void loginNeedsTheSmsCodeOnlyOnANewDevice() throws Exception {
        assertFailsWith(457, () -> new API().login(NUMBER, "phone-1", SENEGAL, null));
        // A wrong code answers 447, and the right code is still accepted on the next line.
        assertFailsWith(447, () -> new API().login(NUMBER, "phone-1", SENEGAL, "000000x"));
        Login login = new API().login(NUMBER, "phone-1", SENEGAL, backend.lastCode(NUMBER));
        assertEquals(NUMBER, login.getAccount().getNumber());
        assertEquals(NUMBER, new API(login).getAccount().getNumber());

        // After a code login, the same device logs in with no code, while a different device again
        // needs one.
        new API().login(NUMBER, "phone-1", SENEGAL, null); // remembered device: auto-login
        assertFailsWith(457, () -> new API().login(NUMBER, "phone-2", SENEGAL, null));
    }

    @Test
    public void aPinCreditsOnceAndPaysForATopupThatTheHistoryAndInvoiceShow() throws Exception {
        API api = new API(logIn("phone-1"));
        // PIN 12345678 brings the balance to 10; the same PIN a second time answers 404, so a PIN
        // credits only once.
        assertEquals(10, api.creditAccount("12345678").parseSolde(), 0.001);
        assertFailsWith(404, () -> api.creditAccount("12345678"));

        TopupOperator orange = api.getTopupOperatorsByPhoneNumberAndService(SENEGAL, NUMBER, 1)[0];
        TopupOperatorProduct fiveEuros = orange.getSingleProducts("Voix")[0];
        api.addProductToCart(fiveEuros.getId(), fiveEuros.getMaxPriceEuro(), "221781112233");
        // 10 % off the 5 euro product gives 5 × 0.9 = 4.5, and paying that from 10 leaves 5.5.
        api.applyCartPromotionCode("BIENVENUE"); // 10 %
        assertEquals(4.5, api.getCartItems()[0].getFinalPrice(), 0.001);
        CartValidation validation = api.confirmCart();
        assertEquals(4.5, validation.getTotal(), 0.001);
        assertEquals(5.5, validation.getSolde(), 0.001);
        assertEquals(0, api.getCartItems().length);

        // Newest first: the topup at index 0, recorded with the balance of 10 before it, then the
        // PIN credit.
        History[] history = api.getHistory(10, 0, null);
        assertEquals(2, history.length);
        assertTrue(history[0].isInternationalTopup());
        assertEquals(10, history[0].getOldAccountBalance(), 0.001);
        assertEquals(HistoryOperationType.OPERATION_TYPE_ID_CREDIT_COMPTE, history[1].getOperationType().getId());
        String reference = history[0].getReference();
        // The invoice bytes are read as ASCII only to check the PDF header and that the topup's
        // reference appears in them.
        String pdf = new String(api.getTransactionInvoice(history[0].getTransactionReference()).getInvoice(), StandardCharsets.US_ASCII);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains(reference));
    }

    @Test
    public void aCartAboveTheBalanceIsRefusedAndKept() throws Exception {
        API api = new API(logIn("phone-1"));
        // Product 12 at 10 on an account with no credit: confirming answers 420, and both the cart
        // and the zero balance stay as they were.
        api.addProductToCart(12, 10, "221781112233");
        assertFailsWith(420, api::confirmCart);
        assertEquals(1, api.getCartItems().length);
        assertEquals(0, api.getAccount().getSolde(), 0.001);
    }

    @Test
    public void aStaleTokenIsRefusedAndBroadcastsTheDisconnection() throws Exception {
        Login first = logIn("phone-1");
        // A second login on the same device makes the first Login's token stale.
        Login second = new API().login(NUMBER, "phone-1", SENEGAL, null);
        // The stale token answers 401 and the client broadcasts the disconnection action, which
        // Robolectric records on the application; the newer token still works.
        assertFailsWith(401, () -> new API(first).getNotification());
        boolean broadcast = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            broadcast |= API.BROADCAST_ACTION_API_DISCONNECTED.equals(intent.getAction());
        assertTrue(broadcast);
        new API(second).getNotification();
    }

    @Test
    public void readingAConversationClearsItsNewMessageCount() throws Exception {
        API api = new API(logIn("phone-1"));
        // A new account starts with one unread welcome message; opening its conversation marks it
        // read, so the count drops to 0.
        assertEquals(1, api.getNotification().getNumberNewMessage()); // the welcome message
        Message welcome = api.getMessages(10, 0, null)[0];
        assertFalse(welcome.getIsRead());
        assertEquals(1, api.getMessagesConversation(welcome).length);
        assertEquals(0, api.getNotification().getNumberNewMessage());
        // Reading messages leaves the active promotion count at 2.
        assertEquals(2, api.getNotification().getNumberPromotionActive());
    }

    @Test
    public void aPromotionWithItsDownloadedLogoStillSerializes() throws Exception {
        Promotion promotion = new API(logIn("phone-1")).getPromotions()[0];
        // downloadPhoto fills the logo; writing the promotion to an ObjectOutputStream then throws
        // if any reachable field is not serializable.
        promotion.getPromotionOperator().downloadPhoto();
        assertNotNull(promotion.getPromotionOperator().getLogo_photo());
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(promotion);
    }

    @Test
    public void anErrorWithNoBodyComesBackAsItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, and the handler answers 401 with no body
        // (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> exchange.sendResponseHeaders(401, -1)); // status text "Unauthorized"
        server.start();
        try {
            // sendRequest returns a JSON string even for the bodiless error, with the HTTP status
            // as its code.
            JSONObject status = new JSONObject(new HTTPManager().sendRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/", "POST", null));
            assertEquals(401, status.getInt("code"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aHistoryDateShowsTheLocalTimeOfItsOwnSeason() {
        TimeZone device = TimeZone.getDefault();
        // Paris is UTC+1 in January and UTC+2 in July, so the same 10:00 UTC reads as 11:00 and
        // 12:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            assertEquals("15/01/2026 11:00:00", new Gson().fromJson("{date_creation: '2026-01-15T10:00:00.000Z'}", History.class).getDate());
            assertEquals("15/07/2026 12:00:00", new Gson().fromJson("{date_creation: '2026-07-15T10:00:00.000Z'}", History.class).getDate());
        } finally {
            // Restores the default zone so later tests run in the device's zone.
            TimeZone.setDefault(device);
        }
    }
}
