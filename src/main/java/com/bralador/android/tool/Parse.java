/*
 * Lenient conversions from text that return a default instead of throwing: enum lookup by name,
 * integers, doubles and booleans, plus hex output and a cached MD5 digest. Number parsing goes
 * through FormatNumber, which turns commas into points and rewrites exponent notation as plain
 * decimals before Double.parseDouble checks the result; Integer and both Double overloads depend
 * on it. getEnumElementName and getEnumElementFullname produce the action strings that
 * IntentReceiver registers and matches.
 */
package com.bralador.android.tool;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parse {

    public static final String WrongDecimalSeparator=",";
    public static final String CorrectDecimalSeparator=".";
    private static Pattern DecimalPattern = Pattern.compile(WrongDecimalSeparator);
    /**
     * Created on the first getMD5 call and then shared. It stays null if MD5 is unavailable.
     */
    private static MessageDigest md5;


    /**
     * Boolean adds an underscore and lowercases the text, then looks for a constant with that
     * name, so "TRUE" and "1" are true.
     */
    public enum boolTrueValues {	_true, _1	}

    public static <E extends Enum> E enumElement(Class<E> enumClass, String text, E defValue) {
        if (text != null && text.length() != 0) {
            E[] result = enumClass.getEnumConstants();
            for(E e : result){
                // Compares toString ignoring case, so a constant that overrides toString matches
                // on that text.
                if (e.toString().equalsIgnoreCase(text)) return e;
            }
        }
        return defValue;
    }
    public static String getEnumElementName(Enum elementName, boolean fullName) {
        if (fullName) return getEnumElementFullname(elementName);
        if (elementName == null) return "";
        // Example: "a__b" becomes "a.b".
        return elementName.toString().replace("__", ".");
    }
    public static String getEnumElementFullname(Enum elementName) {
        if (elementName == null) return "";
        // Example: constant ok of a top-level enum Result in package p gives "p.Result.ok".
        return elementName.getClass().getName() + "." + elementName;
    }
    public static MessageDigest getMD5() {
        if (md5 == null) {
            try {md5 = MessageDigest.getInstance("MD5");}
            catch (NoSuchAlgorithmException e1) {}
        }
        return md5;
    }

    public static int Integer(String asValue, Integer defValue) {
        try	{
            // Text containing a decimal mark goes through Double and is truncated toward zero:
            // "3,7" gives 3.7 and then 3, and "-2.9" gives -2. A null or unparsable input returns
            // defValue.
            if (asValue.contains(".") || asValue.contains(",") ) {
                return (int) Double(asValue, defValue);
            }
            else {
                return  Integer.parseInt(asValue);
            }
        }
        catch (Exception e) {
            return defValue;
        }
    }

    public static boolean Boolean(String asValue) {
        try {
            // "-1" also counts as true.
            if (asValue.equals("-1")) return true;
            boolTrueValues.valueOf("_" + asValue.toLowerCase());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static String FormatNumber(String asValue, String defValue) {
        try {
            Matcher m = DecimalPattern.matcher(asValue);
            // Example: "1,5E3" becomes "1.5E3" here, and then "1500." after removeExponent.
            asValue = m.replaceAll(CorrectDecimalSeparator);
            asValue = removeExponent(asValue);
            Double.parseDouble(asValue);
            return asValue;
        }
        catch (Exception e) {
            return defValue;
        }
    }
    private static String removeExponent(String result) {
        // Only an upper-case 'E' is rewritten; any other text is returned unchanged for
        // parseDouble to judge.
        int pos = result.indexOf("E");
        if (pos == -1) return result;
        String expPart = result.substring(pos+1);
        boolean containsMinus = result.startsWith("-");
        String value = result;
        try {
            int exp = Integer.parseInt(expPart);
            // zeros is one less than the exponent's size. For "2.5E-3" it is 2, and the digits
            // "25" become "0.0025".
            int zeros = Math.abs(exp) - 1;
            // An exponent of 0 leaves the text unchanged
            if (zeros < 0) return result;
            String zeroPart = "";
            for (int i = 0; i < zeros; i++) {
                zeroPart += "0";
            }
            if (containsMinus) {
                value = result.substring(1, pos);
            }
            else {
                value = result.substring(0, pos);
            }
            if (exp < 0) {
                value = value.replace(CorrectDecimalSeparator, "");
                value = "0." + zeroPart + value;
            }
            else {
                // A mantissa without a point, e.g. "2E3", is read as "2.0E3".
                if (!value.contains(CorrectDecimalSeparator)) value += CorrectDecimalSeparator + "0";
                int pos3 = value.indexOf(CorrectDecimalSeparator);
                value = value.replace(CorrectDecimalSeparator, "");
                value += zeroPart;
                // The point moves exp places to the right. For "1.5E3" the digits "15" plus "00"
                // give "1500", the point goes after index 4, and the result is "1500.".
                pos3 += exp;
                value = value.substring(0, pos3) + CorrectDecimalSeparator + value.substring(pos3);
            }
            if (containsMinus){
                value = "-" + value;
            }
            return value;
        }
        catch (Exception e) {
        }
        return value;
    }
    public static Double Double(String asValue, Double defValue) {
        try	{
            // FormatNumber's default is the input itself, so unconvertible text reaches
            // parseDouble, throws, and yields defValue.
            return Double.parseDouble(FormatNumber(asValue, asValue));
        }
        catch (Exception e)	{
            return defValue;
        }
    }
    public static double Double(String asValue, double defValue) {
        try	{
            return Double.parseDouble(FormatNumber(asValue, asValue));
        }
        catch (Exception e)	{
            return defValue;
        }
    }

    public static String byteArrayToHexString(byte [] b) {
        try {
            if (b == null || b.length <= 0)  return "";
            String[] chars = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
            StringBuffer hex = new StringBuffer(b.length * 2);
            for (int i = 0; i < b.length; i++) {
                // High nibble, then low nibble, in upper-case digits: byte -1 (0xFF) gives "FF".
                // The mask keeps sign extension out of the index.
                hex.append(chars[(b[i] & 0xF0) >>> 4]);
                hex.append(chars[b[i] & 0xF]);
            }
            return hex.toString();
        }
        catch (Exception e)	{
            Log.e("VMS", "byteArrayToHexString Exception " + e);
        }
        return "";
    }


}
