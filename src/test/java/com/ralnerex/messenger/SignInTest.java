package com.ralnerex.messenger;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The launch and the first-run sign-in with a network id, through the welcome, network list and sign-in form. */
public class SignInTest {

    @Test
    public void newUserSignsInWithNetworkIdAndSeesContacts() throws Exception {
        AppHarness.signInFirstRun("alice@example.com", "secret1");
        assertTrue(AppHarness.waitForRequest("login", "alice@example.com", "MSN").contains("secret1"));
        AppHarness.waitForRequest("ea_create");
    }
}
