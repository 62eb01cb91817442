package com.galrivia.emojidommaker.util;

/**
 * Outcome of a billing call: the store's response code (0 is OK; negative codes are the
 * helper's own errors) and a short message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        // Only 0 is a success; user cancel (1) and every helper error are failures.
        return mResponse == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // E.g. "Purchase cancelled (response 1)".
        return String.format("%s (response %d)", mMessage, mResponse);
    }
}
