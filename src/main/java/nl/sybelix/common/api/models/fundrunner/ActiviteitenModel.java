/*
 * Server answer listing the activity kinds; Gson fills Activiteiten by its field name.
 */
package nl.sybelix.common.api.models.fundrunner;

import java.util.List;

public class ActiviteitenModel {
    public List<ActiviteitSummary> Activiteiten;
}
