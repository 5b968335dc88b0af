// Stand-in for Play Core's MissingSplitsManager in this build (see MissingSplitsManagerFactory).
package com.google.android.play.core.missingsplits;

public interface MissingSplitsManager {
    boolean disableAppIfMissingRequiredSplits();
}
