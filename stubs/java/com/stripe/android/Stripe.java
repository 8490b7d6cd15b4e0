// Stand-in for the Stripe Android client: checks the card on the device and answers with a
// made-up token on the main thread. It reaches no network and moves no money.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    /**
     * Answers on the main thread: onSuccess with a token "tok_" + last four digits + a unique
     * part when the card passes validateCard, otherwise onError. The key is not checked.
     */
    public void createToken(final Card card, String publishableKey, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (card.validateCard()) {
                    String unico = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                    callback.onSuccess(new Token("tok_" + card.getLast4() + "_" + unico));
                } else {
                    callback.onError(new Exception("La tarjeta no es válida."));
                }
            }
        });
    }
}
