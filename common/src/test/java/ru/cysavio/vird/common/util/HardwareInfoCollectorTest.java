/*
 * Checks HardwareInfoCollector: the hardware id is the MD5 of the hardware info text. Where the
 * script-based query yields nothing, each of the three info sections is built from environment
 * variables instead.
 */
package ru.cysavio.vird.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class HardwareInfoCollectorTest {

    @Test
    public void hardwareIdIsMd5OfInfo() {
        HardwareInfoCollector collector = HardwareInfoCollector.instance();
        // Both values come from the same singleton, so the id must equal Cryptographer's MD5 of
        // the info string it returns.
        assertEquals(Cryptographer.instance().getMd5Hash(collector.getHardwareInfo()), collector.getHardwareId());
    }

    @Test
    public void withoutCscriptInfoFallsBackToEnvironment() {
        Map<String, String> env = System.getenv();
        // System.getenv returns null for an unset variable and String.format prints null as
        // "null", so on hosts without these variables the expected text contains "null" in each
        // slot.
        String fallback = String.format("HardwareInfo [ COMPUTER_NAME : %s ; PROCESSOR_IDENTIFIER : %s ; PROCESSOR_REVISION : %s ; NUMBER_OF_PROCESSORS : %s ]",
                env.get("COMPUTERNAME"), env.get("PROCESSOR_IDENTIFIER"), env.get("PROCESSOR_REVISION"), env.get("NUMBER_OF_PROCESSORS"));
        // The same fallback text is expected inside all three sections, processor, baseboard and
        // BIOS.
        assertEquals("ProcessorInfo [" + fallback + "] ; Baseboard [" + fallback + "] ; Bios [" + fallback + "]",
                HardwareInfoCollector.instance().getHardwareInfo());
    }
}
