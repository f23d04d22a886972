package com.selsafen.ui2;

import android.app.Activity;

/** The screen that a login opens; nothing in the login screen says more of it. */
public class MainActivity extends Activity {
}
