package nl.sybelix.common.api.models;

/**
 * Answer of log-in, sign-up and Facebook connect. When IsOk is false, Status holds the error code
 * and ErrorMessage the server's text.
 */
public class LoginModel extends GenericModel {
    public String UserGuid;
    public String UserName;
    public String Naam;
    public boolean IsNewUser;
    public int Status;
    public AccountStatusModel AccountStatus;
}
