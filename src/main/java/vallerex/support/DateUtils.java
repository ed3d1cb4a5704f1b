/*
 * Formats and parses dates with SimpleDateFormat, creating a new formatter on every call. format
 * and formatLogDate use the default time zone, while parse and formatGmt both pin GMT, so text
 * written by formatGmt parses back with the same pattern.
 */
package vallerex.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import logging.Logger;

public abstract class DateUtils {
  public static String format(String format, Date date) {
    return new SimpleDateFormat(format).format(date);
  }

  public static String formatLogDate(Date date) {
    // English locales get a 12-hour pattern with AM/PM; all others get a 24-hour, year-first
    // pattern.
    if (Locale.getDefault().getLanguage().equals("en")) {
      return format("MMM dd.yyyy hh:mm:ss a", date);
    } else {
      return format("yyyy/MM/dd HH:mm:ss", date);
    }
  }

  public static Date parse(String format, String date) {
    SimpleDateFormat formatter = new SimpleDateFormat(format);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    try {
      return formatter.parse(date);
    } catch (ParseException e) {
      Logger.log(e.getMessage());
      return null;
    }
  }

  public static String formatGmt(String format, Date date) {
    SimpleDateFormat formatter = new SimpleDateFormat(format);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    return formatter.format(date);
  }
}
