/*
 * Checks the REST client's contract with the test server through Request.exec: a login POST with
 * JSON params whose token and nonce then authenticate a GET, a forged token answered with 401, and
 * a connection that is refused. listen installs a static error listener that records each reported
 * status code in errors, and dropListener removes it after every test.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tordavan.angellive.http.Request;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.utils.HttpClient;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules every REST call rests on: JSON body, auth headers, status 400 and up, a dead server. */
public class HttpClientTest extends AppTest {
    /**
     * Status codes handed to onError, in order. JUnit builds a new instance for each test method,
     * so each test starts with an empty list.
     */
    private final List<Integer> errors = new ArrayList<>();

    @After
    public void dropListener() {
        // The listener is static state, so without this reset it would outlive the test and keep
        // writing to an old instance's list.
        HttpClient.setErrorListener(null);
    }

    private void listen() {
        HttpClient.setErrorListener(new HttpClient.IErrorListener() {
            @Override
            public void onError(int statusCode) {
                errors.add(statusCode);
            }

            @Override
            public void onResponse(Request response) {
            }
        });
    }

    @Test
    public void paramsGoAsJsonAndTheTokenHeadersOpenTheSession() {
        Request login = new Request(Settings.getBaseHost() + "/api/v1/auth/login", "POST");
        login.setHeader("Content-Type", "application/json");
        login.setParams("loginId", "viewer");
        login.setParams("password", "viewer123");
        Response session = login.exec().getResponse();
        assertEquals(200, session.getStatusCode());
        // Compared with the Double 0.0, so errorCode must come back from the parsed JSON as a
        // Double for this to pass.
        assertEquals(0.0, session.getJsonObj().get("errorCode"));

        Request info = new Request(Settings.getBaseHost() + "/api/v1/personal/info", "GET");
        info.setHeader(HttpClient.HEADER_AUTH_TOKEN, (String) session.getJsonObj().get("token"));
        info.setHeader(HttpClient.HEADER_AUTH_NONCE, (String) session.getJsonObj().get("nonce"));
        assertEquals("viewer", info.exec().getResponse().getJsonObj().get("loginId"));
    }

    @Test
    public void statusFromFourHundredDropsTheResponseAndTellsTheListener() {
        listen();
        Request info = new Request(Settings.getBaseHost() + "/api/v1/personal/info", "GET");
        info.setHeader(HttpClient.HEADER_AUTH_TOKEN, "forged");
        info.setHeader(HttpClient.HEADER_AUTH_NONCE, "forged");
        // From status 400 up, getResponse is null and the code goes to the listener once, here
        // giving exactly [401].
        assertNull(info.exec().getResponse());
        assertEquals(List.of(401), errors);
    }

    @Test
    public void anUnreachableServerLeavesAnEmptyResponse() throws Exception {
        listen();
        // Port 0 takes a free port from the OS; closing it at once leaves a port with nothing
        // listening, so the request's connection fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        Response response = new Request("http://127.0.0.1:" + port + "/api/v1/personal/info", "GET")
                .exec().getResponse();
        // A failed connection still gives a Response, with status 0 and null content, and unlike a
        // 401 it calls no onError.
        assertNotNull(response);
        assertEquals(0, response.getStatusCode());
        assertNull(response.getContent());
        assertEquals(List.of(), errors);
    }
}
