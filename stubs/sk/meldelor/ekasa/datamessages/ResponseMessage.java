/*
 * Stand-in for the eKasa library (outside code, not available here): the answer of eKasa to one
 * document, read from its XML.
 */
package sk.meldelor.ekasa.datamessages;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResponseMessage {
    private final int responseCode;
    private final String text;

    public ResponseMessage(int responseCode, String text) {
        this.responseCode = responseCode;
        this.text = text == null ? "" : text;
    }

    private String get(String element) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + element + ">([^<]*)</").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    public int getResponseCode() { return responseCode; }
    public String getEkasaErrorCode() { return get("ErrorCode"); }
    public String getReceiptId() { return get("Id"); }
    public String getResponseErrorMessage() { return get("Message") != null ? get("Message") : text; }
    public String getText() { return text; }

    public Iterable<String> getValidationErrors() {
        List<String> errors = new ArrayList<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?ValidationError>([^<]*)</").matcher(text);
        while (m.find()) {
            errors.add(m.group(1));
        }
        return errors;
    }
}
