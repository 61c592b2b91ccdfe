/*
 * Shows a bundled HTML asset as styled text. newInstance stores the asset name in the arguments.
 * Once the view exists, the file is read from the assets' html folder and rendered with
 * Html.fromHtml into a plain TextView.
 */
package org.zaldeno.ebookpal.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.R;

public class HtmlFragment extends BaseFragment
{    
    public static HtmlFragment newInstance(String assetFile) {
        HtmlFragment frag = new HtmlFragment();
        Bundle b = new Bundle();
        // The key must match the one read back in onViewCreated.
        b.putString("PARAM_HTML", assetFile);
        frag.setArguments(b);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.html_fragment_compat_textview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String assetFile = args.getString("PARAM_HTML");
        TextView textview = (TextView)getView().findViewById(R.id.textviewWeb);

        // The name is relative to the html folder, so "about.html" is read from "html/about.html".
        String htmlText = org.zaldeno.utils.FileStorage.readAssetText(getActivity(), "html/" + assetFile);

        textview.setText(Html.fromHtml(htmlText));
    }
}
