/*
 * Pins down GeneralUtil's edges: isEmpty treats null and the zero-length string as empty but not a
 * space, and isPhoneNum accepts the 11-digit samples and rejects null, a 12 prefix, wrong lengths,
 * letters and +86.
 */
package org.drarira.Utils;

import org.junit.Test;

import static org.junit.Assert.*;

public class GeneralUtilTest {

    @Test
    public void emptyAndPhoneNumberEdges() {
        assertTrue(GeneralUtil.isEmpty(null));
        assertTrue(GeneralUtil.isEmpty(""));
        assertFalse(GeneralUtil.isEmpty(" "));

        assertTrue(GeneralUtil.isPhoneNum("13800138000"));
        assertTrue(GeneralUtil.isPhoneNum("19912345678"));
        assertFalse(GeneralUtil.isPhoneNum(null));
        assertFalse(GeneralUtil.isPhoneNum("12800138000"));
        assertFalse(GeneralUtil.isPhoneNum("1380013800"));
        assertFalse(GeneralUtil.isPhoneNum("138001380001"));
        assertFalse(GeneralUtil.isPhoneNum("1380013800a"));
        assertFalse(GeneralUtil.isPhoneNum("+8613800138000"));
    }
}
