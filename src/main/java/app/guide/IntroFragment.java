/*
 * Intro page that, like the guide page, shows an image and a text but also takes a background
 * color. newInstance passes all three values as fragment arguments. onViewCreated reads them,
 * falls back to the saved-state bundle for any that is -1, and binds the image, the text and the
 * root background.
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

public class IntroFragment extends Fragment {
    private int imageRes = -1;
    private int backgroundColor = -1;
    private int textRes = -1;

    public static IntroFragment newInstance(int image, int text, int color) {
        Bundle b = new Bundle();
        IntroFragment frag = new IntroFragment();
        b.putInt("imageRes", image);
        b.putInt("textRes", text);
        b.putInt("color", color);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ask_intro_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The color is a packed ARGB int stored under the key "color", unlike the two resource
        // ids.
        imageRes = getArguments().getInt("imageRes");
        textRes = getArguments().getInt("textRes");
        backgroundColor = getArguments().getInt("color");
        super.onViewCreated(view, savedInstanceState);
        // Each value is checked on its own, so only the fields equal to -1 consult
        // savedInstanceState.
        if(imageRes == -1) {
            imageRes = savedInstanceState.getInt("imageRes");
        }
        if (backgroundColor == -1){
            backgroundColor = savedInstanceState.getInt("color");
        }
        if (textRes == -1){
            textRes = savedInstanceState.getInt("textRes");
        }
        if (imageRes != -1){
            ((ImageView)view.findViewById(R.id.guide_image)).setImageResource(imageRes);
        }
        if (textRes != -1){
            ((TextView)view.findViewById(R.id.guide_text)).setText(getString(textRes));
        }
        // getView() returns the view inflated in onCreateView, so this colors the root of the
        // whole page. Any value still -1 after the fallback keeps the layout's own look.
        if (backgroundColor != -1){
            getView().setBackgroundColor(backgroundColor);
        }
    }


}
