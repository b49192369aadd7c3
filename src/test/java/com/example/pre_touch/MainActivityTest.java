/*
 * Checks that a channel call with an unknown method name still gets an answer, marked as not
 * implemented.
 */
package com.example.pre_touch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import terminal.Dart;
import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void unknownMethodIsNotImplemented() {
        Terminal.build(Set.of());
        Dart.Reply reply = Dart.call(Terminal.start(null), "metodoDesconhecido", null);
        // replied is true because an answer arrived; implemented false marks it as the
        // not-implemented answer.
        assertTrue(reply.replied);
        assertFalse(reply.implemented);
    }
}
