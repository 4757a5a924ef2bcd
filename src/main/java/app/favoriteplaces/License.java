package app.favoriteplaces;

import android.app.Activity;

import java.util.Locale;

/** The terms of use, in full, in the app's text dialog. */
final class License {

    private License() {
    }

    static void show(Activity a) {
        Dialogs.text(a, a.getString(R.string.terms),
                String.format(Locale.US, About.TERMS_EN, a.getString(R.string.contact_email)));
    }
}
