/*
 * Static string helpers: SAX parsing of an in-memory XML string into a caller's handler, email and
 * phone checks, character-class tests, a local-time database timestamp and literal substring
 * replacement. The methods are independent of one another, and the only state they keep is one
 * precompiled phone pattern.
 */
package com.valneren.bibleapp.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.valneren.bibleapp.log.AppLog;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class StringUtilis {
    /**
     * Parses the whole string synchronously; results exist only in the handler's own callbacks.
     * Parse errors and out-of-memory are printed and swallowed, so a failed parse looks to the
     * caller like one that produced nothing.
     */
    public static void parseXMLString(String xml, DefaultHandler parser) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // Turns off external general and parameter entities; a factory that does not
                // support these features throws, which is ignored so that parsing still goes
                // ahead.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            SAXParser sp = factory.newSAXParser();
            // The string is encoded to bytes with the platform default charset before the parser
            // reads it.
            ByteArrayInputStream instr = new ByteArrayInputStream(xml.getBytes());
            sp.parse(instr, parser);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Null is rejected up front; otherwise the whole sequence must match Android's email pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();

    }

    public static boolean containsCapital(String tocheck) {
        // Only ASCII capitals A to Z count; accented uppercase letters do not.
        return tocheck.matches(".*[A-Z].*");
    }

    public static boolean containsDigit(String tocheck) {
        // Java's \d matches only ASCII 0 to 9 by default.
        return tocheck.matches(".*\\d.*");
    }

    /**
     * Returns true at the first character that is neither a letter nor a digit, spaces and
     * punctuation included; an empty string gives false.
     */
    public static boolean containsSpecialCharacter(String s) {
        boolean isExist = false;
        for (int count = 0; count < s.length(); count++) {
            if (!Character.isLetterOrDigit(s.charAt(count))) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public static String convertDateForInsertingToDB(Date date) {
        // Uses the device's default time zone, unlike GeneralUtils.getUtcTime, and builds
        // yyyy-MM-dd HH:mm:ss with a space separator and no zone suffix; the result is also
        // logged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String months, days, savetoDB, hours, minutes, seconds;
        int month, day, hour, minute, second;
        month = calendar.get(Calendar.MONTH) + 1; // Note: zero based!
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);

        months = month < 10 ? "0" + month : month + "";
        days = day < 10 ? "0" + day : day + "";
        hours = hour < 10 ? "0" + hour : hour + "";
        minutes = minute < 10 ? "0" + minute : minute + "";
        seconds = second < 10 ? "0" + second : second + "";

        savetoDB = calendar.get(Calendar.YEAR) + "-" + months + "-" + days + " "
                + hours + ":" + minutes + ":" + seconds;

        AppLog.logString("SAVE TO DB" + savetoDB);

        return savetoDB;
    }
    /**
     * Null is invalid but an empty value counts as valid, so an optional phone field can be left
     * blank; anything else must match Android's PHONE pattern.
     */
    public static boolean isValidPhoneNumber(CharSequence target) {
        if (target == null)
            return false;
        if (TextUtils.isEmpty(target)) {
            return true;
        } else {
            return android.util.Patterns.PHONE.matcher(target).matches();
        }
    }
    public static boolean checkPhone(String phone) {
        // Accepts 10 to 20 characters drawn from digits, apostrophe, hyphen, parentheses and
        // space, after an optional leading + that does not count toward the length; the pattern is
        // compiled on every call.
        Pattern phonePattern = Pattern.compile("^[+]?[0-9'\\-() ]{10,20}$");
        Matcher phoneMatcher = phonePattern.matcher(phone);
        return phoneMatcher.matches();
    }
    /**
     * Compiled once and reused: an optional + followed by one or more digits, dots or hyphens,
     * with no spaces or parentheses allowed.
     */
    private static final Pattern GLOBAL_PHONE_NUMBER_PATTERN = Pattern.compile("[\\+]?[0-9.-]+");

    public static boolean isGlobalPhoneNumber(String phoneNumber) {
        // Null or empty input is rejected before matching.
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        Matcher match = GLOBAL_PHONE_NUMBER_PATTERN.matcher(phoneNumber);
        return match.matches();
    }

    /**
     * Replaces each occurrence of searchStr literally, with no regex involved: replace("a--b",
     * "-", "+") gives "a++b".
     */
    public static String replace(String text, String searchStr, String _replacementStr) {
        StringBuffer sb = new StringBuffer();
        int searchStringPos = text.indexOf(searchStr);
        int startPos = 0;
        int searchStringLength = searchStr.length();
        while (searchStringPos != -1) {
            sb.append(text.substring(startPos, searchStringPos)).append(_replacementStr);
            // Scanning resumes after the end of the match, so matches never overlap: replacing
            // "aa" with "X" in "aaa" gives "Xa".
            startPos = searchStringPos + searchStringLength;
            searchStringPos = text.indexOf(searchStr, startPos);
        }
        // Appends the tail after the last match, or the whole text when nothing matched.
        sb.append(text.substring(startPos, text.length()));
        return sb.toString();
    }

}
