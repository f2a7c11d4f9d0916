/*
 * Parses a text response made of key=value lines into a map and takes an ok or fail result from
 * its "result" key. A null response leaves the map empty, response null and result ok. isOK checks
 * the raw text, so it still reports false in that case.
 */
package com.bralador.android.http;

import com.bralador.android.tool.Parse;

import java.util.HashMap;

public class ServerResponse {

    /**
     * Key that isOK(true) requires. Its line can have no '=' at all and is still stored, with an
     * empty value.
     */
    public static final String EOF = "_EOF_";

    public enum Result  {ok, fail}

    public HashMap<String, String> values = new HashMap<String, String>();
    public Result result = Result.ok;
    public String response = null;

    public ServerResponse(String aResponse){
        if (aResponse == null) return;
        response = aResponse;
        String[] results = aResponse.split("\n");
        for (String line : results) {
            // Split on the first '=' only, the value may contain more of them
            boolean splitFound = line.contains("=");
            if (splitFound){
                int pos = line.indexOf("=");
                String key = line.substring(0, pos);
                // A line starting with '=' has an empty key and is skipped. A line such as "a="
                // stores "a" with an empty value.
                if (key.length() == 0) continue;
                String value = "";
                if (pos+1 < line.length()) value = line.substring(pos+1);
                values.put(key, value);
            }
            else {
                // A line without '=' becomes a key with an empty value unless it contains '#', in
                // which case it is dropped.
                if (line.length() > 0 && !line.contains("#")) values.put(line, "");
            }
        }
        // Matches the "result" value against ok and fail, ignoring case. A missing or unknown
        // value gives ok.
        result = Parse.enumElement(Result.class, values.get("result"), Result.ok);
    }

    public boolean isOK() {
    	return isOK(false);
    }

    public boolean isOK(boolean requireEOF) {
        if (response == null || response.length() == 0) return false;
		if (requireEOF) return values.containsKey(EOF);
        return true;
    }

    public String get(String key){
        return values.get(key);
    }

    public String get(String key, String emptyValue){
        // Datumet kan innehålla flera likadana tecken (ex '=' eller '-'), MÅSTE kontrolleras om nyckeln finns!
        // --------------------------------------------------------------------------------------------------
        if (values.containsKey(key)) return get(key);

        return emptyValue;
    }

    public String toString(){
        return response;
    }
}
