// Stand-in for the Stripe Android client: the token that Stripe.createToken answers with.
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
