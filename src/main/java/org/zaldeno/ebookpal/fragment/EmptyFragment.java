/*
 * A page with no behavior of its own: it inflates the empty_fragment layout and inherits
 * everything else from BaseFragment.
 */
package org.zaldeno.ebookpal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zaldeno.evillage.R;

public class EmptyFragment extends BaseFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.empty_fragment, container, false);
    }
}
