/*
 * Builds a machine fingerprint on Windows by running three WMI queries, for the processor,
 * baseboard and BIOS, as generated VBScript files under cscript. Their output is joined into one
 * string, computed once per shared instance and cached. getHardwareId turns that string into an
 * MD5 hex digest. When running a script throws, that query's text is replaced by a summary built
 * from environment variables, so one fingerprint can mix both sources.
 */
package ru.cysavio.vird.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Map;

public class HardwareInfoCollector {
    /**
     * Demo that prints the cached fingerprint, its MD5, and then each query run afresh.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(HardwareInfoCollector.instance().getHardwareInfo());
        System.out.println(Cryptographer.instance().getMd5Hash(HardwareInfoCollector.instance().getHardwareInfo()));
        System.out.println();
        System.out.println(HardwareInfoCollector.instance().collectProcessorInfoNative());
        System.out.println(HardwareInfoCollector.instance().collectBoardInfoNative());
        System.out.println(HardwareInfoCollector.instance().collectBiosInfoNative());
        System.out.println(HardwareInfoCollector.instance().collectHardwareInfoNative());
    }

    private HardwareInfoCollector() {
    }

    private static HardwareInfoCollector _instance = null;

    public static HardwareInfoCollector instance() {
        if(_instance == null) {
            _instance = new HardwareInfoCollector();
        }
        return _instance;
    }

    /**
     * Returns 32 lowercase hex characters, or an empty string if hashing fails. A machine keeps
     * the same id only while every echoed field stays the same.
     */
    public String getHardwareId() {
        return Cryptographer.instance().getMd5Hash(getHardwareInfo());
    }

    /**
     * Holds the first collected fingerprint; later calls reuse it without running the scripts
     * again.
     */
    private String hardwareInfo = null;

    public String getHardwareInfo() {
        if(hardwareInfo == null) {
            hardwareInfo = collectHardwareInfoNative();
        }
        return hardwareInfo;
    }

    /**
     * Fallback source: the placeholder literals are overwritten by environment lookups, and any
     * variable that is not set appears as null in the result.
     */
    private String collectHardwareInfo() {
        String computerName = "computerName";
        String processorIdentifier = "processorIdentifier";
        String processorRevision = "processorRevision";
        String numberOfProcessors = "numberOfProcessors";
        Map<String, String> env = System.getenv();
        computerName = env.get("COMPUTERNAME");
        processorIdentifier = env.get("PROCESSOR_IDENTIFIER");
        processorRevision = env.get("PROCESSOR_REVISION");
        numberOfProcessors = env.get("NUMBER_OF_PROCESSORS");
        return String.format("HardwareInfo [ COMPUTER_NAME : %s ; PROCESSOR_IDENTIFIER : %s ; PROCESSOR_REVISION : %s ; NUMBER_OF_PROCESSORS : %s ]",
                computerName, processorIdentifier, processorRevision, numberOfProcessors);
    }

    /**
     * Runs the three queries in order, giving text shaped like ProcessorInfo [Manufacturer : ...]
     * ; Baseboard [...] ; Bios [...].
     */
    private String collectHardwareInfoNative() {
        return String.format( "ProcessorInfo [%s] ; Baseboard [%s] ; Bios [%s]",
            collectProcessorInfoNative(),
            collectBoardInfoNative(),
            collectBiosInfoNative());
    }

    /**
     * Each script echoes fields of only the first WMI object returned, because of the exit for
     * inside the loop.
     */
    private String collectProcessorInfoNative() {
        String vbs =
           "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n" +
           "Set colItems = objWMIService.ExecQuery _ \n" +
           "   (\"Select * from Win32_Processor\") \n" +
           "For Each objItem in colItems \n" +
           "    Wscript.Echo \"Manufacturer : \" & objItem.Manufacturer & \"; UniqueId : \" &  objItem.UniqueId & \"; ProcessorId : \" & objItem.ProcessorId  & \"; Name : \" & objItem.Name & \"; MaxClockSpeed : \" & objItem.MaxClockSpeed \n" +
           "    exit for  ' do the first cpu only! \n" +
           "Next \n";
        return execVbs(vbs);
    }
    private String collectBoardInfoNative() {
        String vbs =
           "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n" +
           "Set colItems = objWMIService.ExecQuery _ \n" +
           "   (\"Select * from Win32_BaseBoard\") \n" +
           "For Each objItem in colItems \n" +
           "    Wscript.Echo  \"Manufacturer : \" & objItem.Manufacturer & \"; Model : \" &  objItem.Model  & \"; SerialNumber : \" & objItem.SerialNumber \n" +
           "    exit for  ' do the first cpu only! \n" +
           "Next \n";
        return execVbs(vbs);
    }

    private String collectBiosInfoNative() {
        String vbs =
            "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n" +
            "Set colItems = objWMIService.ExecQuery _ \n" +
            "   (\"Select * from Win32_BIOS\") \n" +
            "For Each objItem in colItems \n" +
            "    Wscript.Echo \"Manufacturer : \" &  objItem.Manufacturer & \"; IdentificationCode : \" & objItem.IdentificationCode  & \"; SerialNumber : \" & objItem.SerialNumber \n" +
            "    exit for  ' do the first cpu only! \n" +
            "Next \n";
        return execVbs(vbs);
    }

    /**
     * Writes the script to a temporary file marked for deletion when the JVM exits and runs it
     * with cscript. Every output line is concatenated with no separator, and the result is
     * trimmed.
     */
    private String execVbs(String vbs) {
        String result = "";
        try {
            File file = File.createTempFile("HardwareInfo",".vbs");
            file.deleteOnExit();
            FileWriter fw = new java.io.FileWriter(file);

            fw.write(vbs);
            fw.close();
            // //NoLogo keeps the cscript banner out of the captured output, and the quotes allow a
            // temp path that contains spaces.
            Process p = Runtime.getRuntime().exec("cscript //NoLogo \"" + file.getPath() + "\"");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Only standard output is read. An empty result, such as when the script prints
            // nothing, is returned as-is rather than triggering the fallback.
            while ((line = input.readLine()) != null)
                result += line;
            input.close();
        } catch (Exception e) {
            // Any exception, for example cscript not being found, switches only this one query to
            // the environment-variable summary.
            result = collectHardwareInfo();   // try Alternative method
            e.printStackTrace();
        }
        return result.trim();
    }
}
