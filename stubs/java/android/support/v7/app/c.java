// Stand-in for the obfuscated support-library activity base that InfoActivityMR extends:
// a plain Activity.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
