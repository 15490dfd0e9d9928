/*
 * Lets race onboarding read the sharing setting, get or set the external id, and finish the
 * wizard.
 */
package nl.jalnedex.mmt.interfaces;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public interface RaceOnboardingListener {
    boolean getSocialSharesEnabled();
    String getExternalId();
    void setExternalId(Registration registration);

    void finishWizard();
}
