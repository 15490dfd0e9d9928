package nl.sybelix.common.api.models;

/**
 * One changed field of the user profile; a list of them is sent in one update call.
 */
public class UserProfileUpdate {

    public enum UserProfileField {
        Language, StartNumber, Gender, PreferredUnit, SpeedKind, FacebookAccessToken, ReceiveNewsLetter, BirthDate
    }

    /**
     * Values sent for the Gender field.
     */
    public static class Gender {
        public static final int Male = 1;
        public static final int Female = 2;
    }

    public UserProfileField Field;
    public String Value;

    public UserProfileUpdate(UserProfileField field, String value) {
        Field = field;
        Value = value;
    }
}
