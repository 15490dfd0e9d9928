package nl.sybelix.common.api.models;

import java.util.Date;

/**
 * The user's training plan. Schema is null when the user has none.
 */
public class SchemaDetailsModel {
    public Schema Schema;

    public static class Schema {
        public int Id;
        public String Naam;
        public Date StartDatum;
        public Date EindDatum;
    }
}
