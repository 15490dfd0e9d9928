package nl.sybelix.common.api.models;

/**
 * Answer of saving a finished activity.
 */
public class TijdOpslaanModel extends GenericModel {
}
