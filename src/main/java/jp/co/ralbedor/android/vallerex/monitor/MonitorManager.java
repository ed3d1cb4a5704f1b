/*
 * Records an error on a step's monitor data and writes that data's JSON to the error log.
 */
package jp.co.ralbedor.android.vallerex.monitor;

import logging.Logger;

/**
 * Sends the usage monitor its error reports: the code and time go into the step's MonitorData,
 * whose JSON is written to the log.
 */
public abstract class MonitorManager {
    public static void sendError(int code, MonitorData data) {
        // The code is stored as text, 12 as "12", and the time is stamped before the JSON is
        // built.
        data.setErrorCode(String.valueOf(code));
        data.createOccurredAt();
        Logger.error("MonitorManager", data.toJson());
    }
}
