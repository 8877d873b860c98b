package com.garveza.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live service over HTTPS, through MallActivity and RemoteMallRepository, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SymvitaService service;

    @Before public void forgetTheLastTestsClient() throws Exception {
        Field instance = RemoteMallRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After public void stopTheService() { if (service != null) service.stop(); }

    private void serve() throws Exception { service = SymvitaService.start(context); }

    private static <T> T onWorker(RemoteMallRepository remote, Callable<T> call) throws Exception {
        try { return remote.worker.submit(call).get(); }
        catch (ExecutionException failed) { throw (Exception) failed.getCause(); }
    }

    @Test public void switchToTheLiveServiceSignInAndOut() throws Exception {
        serve();
        Screen screen = Screen.start();
        screen.tab("Account").click("Use the live service").waitFor("Connected to https://www.shop.example/api/v1");
        screen.tab("Shop").waitFor("Premium white rice");
        screen.signIn("demo", "demo12345");
        assertTrue(screen.shows("@demo"));
        assertTrue(screen.shows("This account connects to the Symvita service."));
        assertFalse(new AuthVault(context).read().optString("token").isEmpty());
        screen.tab("Shop").click("Add to cart");
        screen.waitFor("In your cart").tab("Account");
        assertTrue(screen.shows("@demo"));
        screen.click("Sign out").click("Sign out").waitFor("Sign in with username");
        assertEquals(0, new AuthVault(context).read().length());
        screen.click("Use the local demo");
        assertTrue(screen.shows("Local demo on this device"));
        assertTrue(screen.shows("Reset demo data"));
    }

    @Test public void theConnectionErrorShowsWithRetryWhileTheServiceIsDown() throws Exception {
        Screen screen = Screen.start();
        screen.tab("Account").click("Use the live service").waitFor("Cannot reach Symvita Mall.");
        serve();
        screen.click("Retry");
        Screen.waitUntil(() -> !screen.shows("Cannot reach Symvita Mall."));
        screen.tab("Shop").waitFor("Premium white rice");
    }

    @Test public void aRejectedTokenDropsTheSessionAndAFailedLogoutStillSignsOut() throws Exception {
        serve();
        RemoteMallRepository remote = RemoteMallRepository.get(context);
        onWorker(remote, () -> remote.execute("login", Ui.obj("username", "demo", "password", "demo12345")));
        assertTrue(remote.hasSession());
        service.stop();
        serve();
        RemoteMallRepository.ApiException rejected = assertThrows(RemoteMallRepository.ApiException.class, () ->
                onWorker(remote, () -> { remote.refresh(); return null; }));
        assertEquals(401, rejected.status);
        assertFalse(remote.hasSession());
        assertEquals(0, new AuthVault(context).read().length());
        onWorker(remote, () -> remote.execute("login", Ui.obj("username", "demo", "password", "demo12345")));
        service.stop();
        JSONObject reply = onWorker(remote, () -> remote.execute("logout", Ui.obj()));
        assertTrue(reply.optBoolean("loggedOut"));
        assertFalse(reply.optBoolean("serverRevoked", true));
        assertFalse(remote.hasSession());
    }

    @Test public void onlyHttpsAndRepliesThatSayOkAreAccepted() throws Exception {
        serve();
        service.server.createContext("/bare/", exchange -> {
            byte[] body = "{\"result\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        RemoteMallRepository bare = new RemoteMallRepository(context, "https://www.shop.example/bare/", "shopping");
        Exception refused = assertThrows(RemoteMallRepository.ApiException.class, () -> onWorker(bare, () -> { bare.refresh(); return null; }));
        assertEquals("The request could not be completed.", refused.getMessage());
        assertEquals(refused.getMessage(), bare.error());
        RemoteMallRepository plain = new RemoteMallRepository(context, "http://www.shop.example/api/v1", "shopping");
        refused = assertThrows(IllegalStateException.class, () -> onWorker(plain, () -> { plain.refresh(); return null; }));
        assertEquals("A secure service connection is required.", refused.getMessage());
        assertThrows(IllegalStateException.class, plain::refresh);
    }
}
