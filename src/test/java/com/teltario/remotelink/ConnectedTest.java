package com.teltario.remotelink;

import org.junit.After;
import org.junit.Before;

/** The phone connected to the tests' own PC before each test, and the link ended after it. */
abstract class ConnectedTest {
    FakePc pc;
    AsusMainActivity activity;

    @Before
    public void connect() throws Exception {
        pc = new FakePc();
        activity = Phone.connect(pc);
        // Cleared, so each test sees only what the phone sends after the connection is set up.
        pc.clear();
    }

    @After
    public void stop() throws Exception {
        pc.replies.clear();
        activity.terminateRelatedProcess(false);
        pc.close();
    }
}
