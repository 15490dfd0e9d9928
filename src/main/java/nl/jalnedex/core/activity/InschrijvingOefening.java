package nl.jalnedex.core.activity;

import android.content.Context;

import nl.jalnedex.core.R;

/**
 * One exercise of a training: what to do (Type), how hard (Intensiteit), from which second of the
 * training and for how long.
 */
public class InschrijvingOefening {
    public static final int TYPE_HARDLOPEN = 1;
    public static final int TYPE_WANDELEN = 2;
    public static final int TYPE_RUST = 3;

    public static final int INTENSITEIT_LAAG = 1;
    public static final int INTENSITEIT_GEMIDDELD = 2;
    public static final int INTENSITEIT_HOOG = 3;

    public String Titel;
    public int StartTijdInSecondes;
    public int DuurInSecondes;
    public int Intensiteit;
    public int Type;

    /** The exercise as text, e.g. "Rustig hardlopen"; an exercise of no known type shows its title. */
    public String oefeningForDisplay(Context context) {
        int typeRes;
        switch (Type) {
            case TYPE_HARDLOPEN: typeRes = R.string.workout_oefening_hardlopen; break;
            case TYPE_WANDELEN: typeRes = R.string.workout_oefening_wandelen; break;
            case TYPE_RUST: typeRes = R.string.workout_oefening_rust; break;
            default: return Titel == null ? "" : Titel;
        }
        String type = context.getString(typeRes);
        int intensiteitRes;
        switch (Intensiteit) {
            case INTENSITEIT_LAAG: intensiteitRes = R.string.workout_oefening_rustig; break;
            case INTENSITEIT_GEMIDDELD: intensiteitRes = R.string.workout_oefening_gemiddeld; break;
            case INTENSITEIT_HOOG: intensiteitRes = R.string.workout_oefening_snel; break;
            default: return type;
        }
        return context.getString(intensiteitRes) + " " + type.toLowerCase();
    }
}
