/*
 * Compact guide page holding an optional image and an optional text, whose resource ids
 * newInstance stores as fragment arguments. onViewCreated reads both ids and shows or collapses
 * each view, so passing -1 for either one hides it entirely.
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

public class SmallGuideFragment extends Fragment {
    private int imageRes = -1;
    private int textRes = -1;

    public static SmallGuideFragment newInstance(int image, int text) {
        Bundle b = new Bundle();
        SmallGuideFragment frag = new SmallGuideFragment();
        b.putInt("imageRes", image);
        b.putInt("textRes", text);
        frag.setArguments(b);
        return frag;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.small_guide_fragment, container, false);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments outlive recreation, so these are the ids given to newInstance.
        imageRes = getArguments().getInt("imageRes");
        textRes = getArguments().getInt("textRes");
        super.onViewCreated(view, savedInstanceState);
        if(imageRes == -1) {
            imageRes = getArguments().getInt("imageRes");
        }
        if (textRes == -1){
            textRes = getArguments().getInt("textRes");
        }
        ImageView imageView = view.findViewById(R.id.guide_image);
        // Example: newInstance(-1, someText) hides the image with GONE and the text takes its
        // space. Visibility is set in both branches, so the result does not depend on the layout's
        // defaults.
        if (imageRes != -1){
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(imageRes);
        }else {
            imageView.setVisibility(View.GONE);
        }

        TextView textView = view.findViewById(R.id.guide_text);
        // The same rule applies to the text: a -1 id collapses it, otherwise the string is loaded
        // with getString.
        if (textRes != -1){
            textView.setVisibility(View.VISIBLE);
            textView.setText(getString(textRes));
        }else {
            textView.setVisibility(View.GONE);
        }
    }

}
