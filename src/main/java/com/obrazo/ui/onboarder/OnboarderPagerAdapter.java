/*
 * Pager adapter over a fixed list of pages. instantiateItem inflates a page view, fills in its
 * image and description, adds it to the container and returns the view itself as the page key.
 * isViewFromObject matches that key by identity, and destroyItem removes it.
 */
package com.obrazo.ui.onboarder;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.obrazo.R;

import java.util.List;

/**
 * Shows each onboarding page: its image and description. The page title is not shown.
 */
public class OnboarderPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<OnboarderPage> pages;

    public OnboarderPagerAdapter(Context context, List<OnboarderPage> pages) {
        this.context = context;
        // The list is kept by reference, so after it changes the pager must be told with
        // notifyDataSetChanged before getCount takes effect.
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        OnboarderPage page = pages.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.onboarder_page, container, false);
        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(page.imageResourceId);
        TextView description = view.findViewById(R.id.description);
        description.setText(page.description);
        // descriptionColor is a resource id, resolved here against the adapter's context.
        description.setTextColor(ContextCompat.getColor(context, page.descriptionColor));
        description.setGravity(page.multilineDescriptionCentered ? Gravity.CENTER : Gravity.START);
        // The pager expects instantiateItem to add the view itself; a view returned without being
        // added would not be shown.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
