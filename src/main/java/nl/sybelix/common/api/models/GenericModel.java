package nl.sybelix.common.api.models;

/**
 * Answer of a call that only reports whether it worked.
 */
public class GenericModel {
    public boolean IsOk;
    public String ErrorMessage;

    public GenericModel() {
    }
}
