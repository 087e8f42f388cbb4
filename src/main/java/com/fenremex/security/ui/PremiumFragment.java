/*
 * Inflates one premium-feature page and fills its image, heading and text from three parallel
 * four-item lists indexed by the "pos" argument.
 */
package com.fenremex.security.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mydata.msecurity.R;

import java.util.Arrays;
import java.util.List;

public class PremiumFragment extends Fragment {

    /**
     * The field is static, so every instance shares it and it holds the button of the most
     * recently created page.
     */
    private static Button premiumButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        List<Integer> images = null;
        List<String> titles = null;
        List<String> descriptions = null;
        Context context = getContext();

        // Without a context the lists stay null, and filling the views below throws into the
        // catch.
        if (context!= null) {
            images = Arrays.asList(R.drawable.ic_realtime, R.drawable.ic_antikeylogger, R.drawable.ic_automaticupdates, R.drawable.ic_technicalsupport);
            titles = Arrays.asList(context.getString(R.string.premium_realtime_protection), context.getString(R.string.premium_anti_keylogger), context.getString(R.string.premium_automatic_updates), context.getString(R.string.premium_technical_support));
            descriptions = Arrays.asList(context.getString(R.string.premium_real_time_context), context.getString(R.string.premium_anti_keylogger_context), context.getString(R.string.premium_automatic_uptades_context), context.getString(R.string.premium_technical_support_context));
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.premium_item, container, false);
        premiumButton = (Button) rootView.findViewById(R.id.btnGetPremium);
        // Arguments must be set. pos picks index 0 to 3 in all three lists and defaults to 0.
        int pos = getArguments().getInt("pos", 0);

        try {
            ImageView img = (ImageView) rootView.findViewById(R.id.image);
            img.setImageResource(images.get(pos));

            TextView header = (TextView) rootView.findViewById(R.id.header);
            header.setText(titles.get(pos));

            TextView desc = (TextView) rootView.findViewById(R.id.content);
            desc.setText(descriptions.get(pos));
        } catch (Exception e) { }

        return rootView;
    }
}
