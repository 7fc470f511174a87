/*
 * Tests how the user and sales API calls carry and refresh the session token, against the test
 * server under Robolectric. setUp resets the server and the app's session before each test. Each
 * test signs in through AppTestSupport, shapes the token's life or validity on the server, and
 * fires requests whose success values and errors all land in one shared list. Each test then
 * checks that list alongside the server's recorded calls and the SessionManager state.
 */
package com.galrelor.data.api.request;

import static com.weldaza.fma.AppTestSupport.clearStatic;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.galrelor.android.api.sales.SalesApi;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    private StudioState server;
    /**
     * Holds success values and errors alike, in arrival order, so tests tell them apart by element
     * type; the synchronized wrapper lets callbacks append while waitFor polls the size.
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        server = freshServer();
    }

    /**
     * Both fetchUser calls are issued back to back with no wait between them, so the second is
     * queued while the first is still in flight; it then runs the looper until the given number of
     * answers of either kind has arrived.
     */
    private void fetchUserTwice(int answers) {
        UserApiService users = ApiRequestManager.getInstance().getUserApiService();
        for (int i = 0; i < 2; i++) {
            users.fetchUser(results::add, results::add);
        }
        waitFor("the answers", () -> results.size() == answers);
    }

    /**
     * Counts the recorded calls equal to the token endpoint's POST; clearing the calls before the
     * fetches keeps the sign-in's own grant out of this count.
     */
    private long refreshGrants() {
        return server.getCalls().stream().filter("POST auth/oauth/token"::equals).count();
    }

    @Test
    public void expiredTokenIsRefreshedOnceWhileTheOtherRequestWaits() {
        // The one-second lifetime applies to the token signIn obtains; raising it before the
        // refresh gives the refreshed token an hour, so it does not expire again during the test.
        server.setTokenLifetimeSeconds(1);
        signIn();
        String expired = SessionManager.getToken().getAccessToken();
        server.setTokenLifetimeSeconds(3600);
        waitFor("the token to expire", () -> SessionManager.getToken().needsRefresh());
        server.clearCalls();

        fetchUserTwice(2);

        // One grant for two requests: the second request waits for the first one's refresh instead
        // of starting its own.
        assertEquals(1, refreshGrants());
        for (Object result : results) {
            assertEquals(User.class, result.getClass());
        }
        Token refreshed = SessionManager.getToken();
        assertNotEquals(expired, refreshed.getAccessToken());
        assertEquals(Token.TokenState.User, refreshed.getState());
    }

    @Test
    public void failedRefreshLogsTheUserOut() {
        server.setTokenLifetimeSeconds(1);
        signIn();
        // Revoking every token makes the refresh that the first request starts fail on the server.
        server.revokeAllTokens();
        waitFor("the token to expire", () -> SessionManager.getToken().needsRefresh());

        // The request that started the refresh fails, and so does the one parked behind it, as no
        // token is left to send it with.
        fetchUserTwice(2);

        for (Object result : results) {
            // Every result must be a VolleyError carrying a 401 response; a User arriving here
            // fails the cast.
            assertEquals(401, ((VolleyError) result).networkResponse.statusCode);
        }
        assertFalse(SessionManager.isUserLoggedIn());
        assertNull(SessionManager.getUser());
    }

    @Test
    public void storedSignInCheckedFirstAlsoSignsTheSalesCalls() {
        signIn();
        // A new process whose first look at the stored session is the signed-in check.
        clearStatic(SessionManager.class, "token");
        clearStatic(SalesApi.class, "token");
        assertTrue(SessionManager.isUserLoggedIn());
        SessionManager.getToken();

        SalesApi.getPaymentMethods(5731, results::add, results::add);
        waitFor("the answer", () -> results.size() == 1);
        assertEquals(PaymentMethod[].class, results.get(0).getClass());
    }

    @Test
    public void cancellingTheAccountIsSentWithTheSessionToken() {
        signIn();
        ApiRequestManager.getInstance().getUserApiService().cancelAccount(results::add, results::add);
        waitFor("the answer", () -> results.size() == 1);

        // A successful cancel answers with null, and afterwards the server no longer holds the
        // seeded account.
        assertNull(results.get(0));
        assertNull(server.findAccount("anna.kowalski@example.com"));
    }
}
