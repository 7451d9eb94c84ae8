package com.oblavia.android.apps.live.widget;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.widget.AutoCompleteTextView;

import com.oblavia.android.apps.live.framework.Utility;

/**
 * Validator for recipient tokens: a token is valid when it holds one well-formed e-mail address,
 * with or without a display name.
 */
public class RecipientValidator implements AutoCompleteTextView.Validator {

    @Override
    public boolean isValid(CharSequence text) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        return tokens.length == 1 && Utility.isValidEmail(tokens[0].getAddress());
    }

    /**
     * Keeps the first valid address in the text; empty when there is none, so the token is removed.
     */
    @Override
    public CharSequence fixText(CharSequence invalidText) {
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(invalidText)) {
            if (Utility.isValidEmail(token.getAddress())) {
                return token.toString();
            }
        }
        return "";
    }
}
