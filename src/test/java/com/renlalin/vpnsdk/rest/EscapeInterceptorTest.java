/*
 * Checks EscapeInterceptor.transformInputStream: a body in double quotes loses them and has its
 * backslash escapes decoded. Other bodies, and null, are returned unchanged.
 */
package com.renlalin.vpnsdk.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EscapeInterceptorTest {
    private final ApiClient.EscapeInterceptor escape = new ApiClient.EscapeInterceptor();

    @Test
    public void quotedBodiesAreUnescapedAndUnwrapped() {
        assertEquals("a\nb\t\"c\" 'd' \\", escape.transformInputStream("\"a\\nb\\t\\\"c\\\" \\'d\\' \\\\\""));
        assertEquals("<ca>", escape.transformInputStream("\"\\u003cca\\u003e\""));
        assertEquals("https://a/b", escape.transformInputStream("\"https:\\/\\/a\\/b\""));
        // octal escapes take at most three digits
        assertEquals("A-S4-\0x", escape.transformInputStream("\"\\101-\\1234-\\0x\""));
        assertEquals("", escape.transformInputStream("\"\""));
    }

    @Test
    public void otherBodiesPassUnchanged() {
        assertEquals("{\"a\":\"\\n\"}", escape.transformInputStream("{\"a\":\"\\n\"}"));
        assertEquals("\"open", escape.transformInputStream("\"open"));
        assertNull(escape.transformInputStream(null));
    }
}
