package com.taldetix.autostamper;

import android.support.v4.app.Fragment;
import android.view.View;

/** Base of the app's fragments: the root view that onCreateView inflates. */
public class BaseFragment extends Fragment {

    protected View rootView;
}
