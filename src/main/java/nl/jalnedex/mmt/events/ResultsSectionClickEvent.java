/*
 * Carries the results URL of a clicked section in a final field.
 */
package nl.jalnedex.mmt.events;

public class ResultsSectionClickEvent {

    public final String url;

    public ResultsSectionClickEvent(String resultsUrl){
        url = resultsUrl;
    }
}
