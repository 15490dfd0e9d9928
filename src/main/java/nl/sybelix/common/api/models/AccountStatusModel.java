/*
 * Gson fills these fields by name, so each public field's name, capitals included, must equal the
 * server's JSON key. A key that is missing from the answer leaves the default 0, false or null.
 */
package nl.sybelix.common.api.models;

/**
 * Profile and subscription state of the logged-in account.
 */
public class AccountStatusModel {
    public boolean HasPlus;
    public boolean IsMan;
    public double GewichtInKg;
    public double LichaamsvetPercentage;
    public int Leeftijd;
    public int LengteInCm;
    public int DefaultTheme;
    public int Hartslagzone1Lower;
    public int Hartslagzone2Lower;
    public int Hartslagzone3Lower;
    public int Hartslagzone4Lower;
    public int Hartslagzone5Lower;
    public int MaxHartslag;
    public String PasfotoUrl;
}
