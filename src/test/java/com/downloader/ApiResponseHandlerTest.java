/*
 * Feeds JSON bodies to an ApiResponseHandler whose onResult stores its three arguments in fields,
 * then checks those fields.
 */
package com.downloader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ApiResponseHandlerTest extends AppTestCase {
    private boolean result;
    private String message;
    private UserInfo user;

    private ApiResponseHandler handler = new ApiResponseHandler() {
        @Override
        public void onResult(boolean ok, String error, UserInfo userInfo) {
            result = ok;
            message = error;
            user = userInfo;
        }
    };

    @Test
    public void statusCodeOneGivesTheUser() {
        handler.onResponse("{\"status_code\":1,\"message\":\"welcome\",\"uid\":42}");
        assertEquals(true, result);
        assertEquals("welcome", message);
        assertEquals(42, user.getUid());
    }

    @Test
    public void otherCodesBadJsonNullAndErrorsFail() {
        // Bodies pair by index with the expected messages: status 2 keeps its message, a missing
        // message gives an empty string, and a null body gives null. The message of the unparsable
        // body is not checked.
        String[] bodies = {"{\"status_code\":2,\"message\":\"denied\",\"uid\":42}", "{\"uid\":42}", "not json", null};
        String[] messages = {"denied", "", null, null};
        for (int i = 0; i < bodies.length; i++) {
            // Fields are reset to non-failing values so that each body has to set them again.
            result = true;
            user = new UserInfo();
            handler.onResponse(bodies[i]);
            assertEquals(bodies[i], false, result);
            assertNull(bodies[i], user);
            if (i != 2) {
                assertEquals(messages[i], message);
            }
        }
        // onError passes its text through as the message.
        handler.onError("timeout");
        assertEquals(false, result);
        assertEquals("timeout", message);
    }
}
