package net.lorvira.SecuwaySSLU.service;

import static net.lorvira.SecuwaySSLU.service.ClientApp.call;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecuwaySSLServiceTest {

    @Test
    public void bindsAndAnswersThroughTheBinder() throws Exception {
        assertEquals(0, call("getStatusCode"));
        assertEquals("주소 형식이 올바르지 않습니다.", call("requestAuth", "localhost", "alice", "alice123"));
    }
}
