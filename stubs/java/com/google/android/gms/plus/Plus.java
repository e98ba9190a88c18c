// Stand-in for Google Play services, which are not available on this machine.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/** Stand-in: with no connected client there is no person and no account name. */
public final class Plus {
    public static final Api API = new Api();

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People() {
        // Ignores the client and always returns null.
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    };

    public static final Account AccountApi = new Account() {
        // Always null, ignoring the client.
        public String getAccountName(GoogleApiClient client) {
            return null;
        }
    };
}
