package app.favoriteplaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Target of launcher shortcuts: opens the place with the given id and
 * closes again.
 */
public class OpenActivity extends Activity {

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    Intent in = getIntent();
    // A missing intent or extra passes null as the id.
    Place p = Store.find(this, in == null ? null : in.getStringExtra("id"));
    if (p == null) {
      Toast.makeText(this, R.string.shortcut_gone, Toast.LENGTH_LONG).show();
    } else {
      Opener.open(this, p);
    }
    // Runs on both branches, so this screen never stays open.
    finish(); // nothing to show here
  }
}
