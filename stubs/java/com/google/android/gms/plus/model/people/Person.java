// Stand-in for Google Play services, which are not available on this machine.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();
}
