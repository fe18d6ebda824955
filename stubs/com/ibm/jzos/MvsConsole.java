package com.ibm.jzos;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for JZOS {@code MvsConsole}, the z/OS operator console: the host is not rebuilt here, so a
 * message written to the operator (WTO) goes to the log.
 */
public class MvsConsole {

    public static void wto(String message) {
        Logger.getLogger(MvsConsole.class.getName()).log(Level.INFO, "WTO: {0}", message);
    }
}
