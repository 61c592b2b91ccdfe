/*
 * Shows one guide page, an image above a text. The resource ids travel in the fragment arguments,
 * so the platform can rebuild the page with the same content. newInstance stores them, and
 * onViewCreated reads them back and binds the views.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.zaldeno.evillage.R;

public class GuideFragment extends Fragment {
    private int imageRes = -1;
    private int textRes = -1;

    public static GuideFragment newInstance(int image, int text) {
        Bundle b = new Bundle();
        GuideFragment frag = new GuideFragment();
        b.putInt("imageRes", image);
        b.putInt("textRes", text);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_fragment, container, false);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments set by newInstance survive recreation, so these reads return the original ids;
        // -1 appears only when newInstance was given -1.
        imageRes = getArguments().getInt("imageRes");
        textRes = getArguments().getInt("textRes");
        super.onViewCreated(view, savedInstanceState);
        // Falls back to the saved-state bundle only in the -1 case.
        if(imageRes == -1) {
            imageRes = savedInstanceState.getInt("imageRes");
        }
        if (textRes == -1){
            textRes = savedInstanceState.getInt("textRes");
        }
        // A -1 id leaves the view as the layout defines it.
        if (imageRes != -1){
            ((ImageView)view.findViewById(R.id.guide_image)).setImageResource(imageRes);
        }
        if (textRes != -1){
            ((TextView)view.findViewById(R.id.guide_text)).setText(getString(textRes));
        }
    }

}
