/*
 * Checks that AdEventType.fromCode maps each constant's code back to that constant and rejects
 * codes that belong to none.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AdEventTypeTest {
    @Test
    public void fromCodeFindsEachListedCodeAndRejectsOthers() throws Exception {
        for (AdEventType type : AdEventType.values()) {
            assertEquals(type, AdEventType.fromCode(type.code));
        }
        // These codes must stay unassigned, because giving one of them to a constant fails this
        // test.
        for (int code : new int[] {0, 6, 12, 13, 23}) {
            assertThrows(AdExceptions.UnknownCodeException.class, () -> AdEventType.fromCode(code));
        }
    }
}
