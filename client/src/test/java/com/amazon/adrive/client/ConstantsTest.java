/*
 * Checks that CtrlTaskId.fromString matches names in any case and returns null for unknown ones,
 * and that ErrorType.fromCode maps every constant's own code back to it and gives null for unknown
 * or null codes.
 */
package com.amazon.adrive.client;

import static org.junit.Assert.*;

import com.amazon.adrive.client.common.AmznCDConstants.CtrlTaskId;
import com.amazon.adrive.client.error.ErrorType;

import org.junit.Test;

/**
 * The look-ups of control task ids in requests and of error codes in the saved records.
 */
public class ConstantsTest {

    @Test
    public void controlTaskIdsIgnoreCase() {
        assertEquals(CtrlTaskId.Upload, CtrlTaskId.fromString("UPLOAD"));
        assertEquals(CtrlTaskId.All, CtrlTaskId.fromString("all"));
        // A near-miss such as a plural is rejected rather than matched by prefix.
        assertNull(CtrlTaskId.fromString("uploads"));
    }

    @Test
    public void errorTypesByCode() {
        for (ErrorType type : ErrorType.values()) {
            assertEquals(type, ErrorType.fromCode(type.getErrCode()));
        }
        assertEquals(ErrorType.FILE_NOT_FOUND, ErrorType.fromCode(258));
        assertNull(ErrorType.fromCode(4));
        assertNull(ErrorType.fromCode(null));
    }
}
