/*
 * Called on the main thread with the array parsed by loadAds or, when parsing fails, with the raw
 * text.
 */
package jc.tools;

import org.json.JSONArray;

/**
 * Hears the answer of AppManager.loadAds: a JSON array, or the text of any other answer.
 */
public interface ResponseListener {
    void onJsonResponse(JSONArray arr);

    void onTextResponse(String str);
}
