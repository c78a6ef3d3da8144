/*
 * Formats each log record as one line: a millisecond timestamp, then [class.method], level, thread
 * ID and the message, ended by the platform line separator.
 */
package com.adventnet.nfg.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class MyFormatter extends Formatter 
{
    private static final DateFormat DF = new SimpleDateFormat
    		("dd/MM/yyyy HH:mm:ss.SSS");
    private static final String LINE_SEPERATOR = System.getProperty("line.separator");
    
    public String format(LogRecord lRec) 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(DF.format(new Date(lRec.getMillis()))).append(" ");
        sb.append("[").append(lRec.getSourceClassName()).append(".");
        sb.append(lRec.getSourceMethodName()).append("] ");
        sb.append(lRec.getLevel()).append(" ").append(lRec.getThreadID()).append(" : ");
        // formatMessage fills in any record parameters, so the message text is expanded before it
        // is appended.
        sb.append(formatMessage(lRec));
        sb.append(LINE_SEPERATOR);
        return sb.toString();
    }
}
