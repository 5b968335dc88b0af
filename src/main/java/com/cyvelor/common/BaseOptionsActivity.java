/*
 * Builds an options screen from a RecyclerView whose rows are item type codes, plus an optional
 * banner ad. Subclasses call addItem after super.onCreate has created the adapter. Each row's text
 * and icon come from getItemTitle and getItemIcon at bind time, and a tap goes to onItemClick;
 * subclasses can override all three to add their own types. A language change is stored through
 * LocaleHelper and takes effect by recreating the activity, because LanguageActivity applies the
 * stored language only when the base context is attached. Once set up, the banner follows the
 * activity's pause, resume and destroy calls.
 */
package com.cyvelor.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvelor.admoblib.AdSizeHelper;
import com.cyvelor.fluidwallpaper.BuildConfig;
import com.cyvelor.fluidwallpaper.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shell.FeatureFlags;

/**
 * The options screen: a list of items (rate, share, more apps, privacy policy, language,
 * version) that subclasses add with addItem, and an ad under the list.
 */
public abstract class BaseOptionsActivity extends LanguageActivity {
    /**
     * Item type codes kept in the adapter; each switch below maps these six values, and any other
     * value gets an empty title, no icon and no click action unless a subclass handles it.
     */
    protected static final int ITEM_RATE = 0;
    protected static final int ITEM_SHARE = 1;
    protected static final int ITEM_MORE_APPS = 2;
    protected static final int ITEM_PRIVACY_POLICY = 3;
    protected static final int ITEM_LANGUAGE = 4;
    protected static final int ITEM_VERSION = 5;

    /**
     * Created in onCreate, so addItem, setTitleTextColor and any other use of the adapter must
     * come after that.
     */
    protected ItemAdapter itemAdapter;
    /**
     * Null until setupNativeAd runs and again after onDestroy, which is why each lifecycle method
     * checks it.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_options);
        RecyclerView list = findViewById(R.id.common_options_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        itemAdapter = new ItemAdapter();
        list.setAdapter(itemAdapter);
    }

    protected abstract String getPrivacyPolicyUrl();

    /** The developer's name in the store, for the more-apps item. */
    protected abstract String getDeveloperName();

    /**
     * The version row fills the version name into its format string, and unknown types get "" so
     * the row still binds.
     */
    protected String getItemTitle(int type) {
        switch (type) {
            case ITEM_RATE:
                return getString(R.string.common_option_rate);
            case ITEM_SHARE:
                return getString(R.string.common_option_share);
            case ITEM_MORE_APPS:
                return getString(R.string.common_option_more_apps);
            case ITEM_PRIVACY_POLICY:
                return getString(R.string.common_option_privacy_policy);
            case ITEM_LANGUAGE:
                return getString(R.string.common_option_language);
            case ITEM_VERSION:
                return getString(R.string.common_option_version, BuildConfig.VERSION_NAME);
            default:
                return "";
        }
    }

    /** The item's drawable, 0 for none. */
    protected int getItemIcon(int type) {
        switch (type) {
            case ITEM_RATE:
                return R.drawable.common_ic_rate;
            case ITEM_SHARE:
                return R.drawable.common_ic_share;
            case ITEM_MORE_APPS:
                return R.drawable.common_ic_more_apps;
            case ITEM_PRIVACY_POLICY:
                return R.drawable.common_ic_privacy_policy;
            case ITEM_LANGUAGE:
                return R.drawable.common_ic_language;
            case ITEM_VERSION:
                return R.drawable.common_ic_version;
            default:
                return 0;
        }
    }

    /**
     * Subclasses that add their own types override this and pass the remaining types to super.
     */
    protected void onItemClick(int type) {
        switch (type) {
            case ITEM_RATE:
                FeatureFlags.openRatePage(this);
                break;
            case ITEM_SHARE:
                shareApp();
                break;
            case ITEM_MORE_APPS:
                openMoreApps();
                break;
            case ITEM_PRIVACY_POLICY:
                openUrl(Uri.parse(getPrivacyPolicyUrl()));
                break;
            case ITEM_LANGUAGE:
                showLanguageDialog();
                break;
            default:
                // The version item only shows the version.
                break;
        }
    }

    /** Appends an item to the list. */
    protected void addItem(int type) {
        itemAdapter.addItem(type);
    }

    /**
     * Shares the app's label and a store link built from the package name through the system
     * chooser; if nothing can handle it, the tap does nothing.
     */
    private void shareApp() {
        String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.common_share_text, getApplicationInfo().loadLabel(getPackageManager()), link));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.common_option_share)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Tries the store app's publisher search first and falls back to the web developer page only
     * when no app handles that URI; openUrl ignores a failure of the fallback too. The name is
     * URI-encoded so that spaces and symbols survive in the query.
     */
    private void openMoreApps() {
        String developer = Uri.encode(getDeveloperName());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + developer)));
        } catch (ActivityNotFoundException e) {
            openUrl(Uri.parse("https://play.google.com/store/apps/developer?id=" + developer));
        }
    }

    /**
     * A missing handler is swallowed, so with no browser installed the tap simply has no effect.
     */
    private void openUrl(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Lets the user pick a language; the choice is stored and the screen recreated in it.
     */
    private void showLanguageDialog() {
        final List<String> codes = Arrays.asList(getResources().getStringArray(R.array.common_language_codes));
        String[] names = getResources().getStringArray(R.array.common_language_names);
        // A stored language that is not among the codes, including "" for the system language,
        // gives -1, so the first entry is shown as checked.
        int checked = Math.max(0, codes.indexOf(LocaleHelper.getLanguage(this)));
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_option_language)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // Recreates only when the pick differs from the stored language; if the stored
                    // code is not in the list, indexOf gives -1, so even the pre-checked first
                    // entry is stored and recreates the screen.
                    if (which != codes.indexOf(LocaleHelper.getLanguage(this))) {
                        LocaleHelper.setLanguage(this, codes.get(which));
                        // Needed because the new language is applied only in attachBaseContext of
                        // a fresh instance.
                        recreate();
                    }
                })
                .setNegativeButton(R.string.common_dialog_cancel, null)
                .show();
    }

    /**
     * Shows an ad in ad_container on the given background. The ads SDK renders the ad itself, so
     * only the background colour applies to it; the other colours are for native templates.
     */
    protected void setupNativeAd(String adUnitId, int bg, int title, int body, int ctaText, int ctaBg, int other) {
        ViewGroup container = findViewById(R.id.ad_container);
        // Layouts without an ad container get no ad and no error.
        if (container == null) {
            return;
        }
        container.setBackgroundColor(ContextCompat.getColor(this, bg));
        container.setVisibility(View.VISIBLE);
        adView = new AdView(this);
        adView.setAdUnitId(adUnitId);
        // The container's width is 0 until it has been laid out, and in that case the helper sizes
        // the banner to the display width.
        adView.setAdSize(AdSizeHelper.getAdaptiveSize(this, container));
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    protected void setViewBackground(int colorRes) {
        findViewById(R.id.common_options_root).setBackgroundColor(ContextCompat.getColor(this, colorRes));
    }

    /** Text colour of the item titles. */
    protected void setTitleTextColor(int color) {
        // A null colour leaves each row's layout default in place; the full refresh rebinds the
        // visible rows with the new colour.
        itemAdapter.titleColor = color;
        itemAdapter.notifyDataSetChanged();
    }

    /** Action bar background (a colour resource) and title colour. */
    protected void setToolbarColors(int colorRes, int textColor) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, colorRes)));
        // Falls back to the activity title when the action bar has none; the span over the whole
        // text carries the colour.
        CharSequence title = actionBar.getTitle() != null ? actionBar.getTitle() : getTitle();
        if (title != null) {
            SpannableString colored = new SpannableString(title.toString());
            colored.setSpan(new ForegroundColorSpan(textColor), 0, colored.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(colored);
        }
    }

    @Override
    protected void onPause() {
        // The ad is paused before the activity pauses, and onResume resumes it only after the
        // activity has resumed.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Clearing the field keeps later lifecycle calls from touching a destroyed view.
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ItemHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.common_option_icon);
            title = itemView.findViewById(R.id.common_option_title);
        }
    }

    /** The option rows, by item type. */
    protected class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        /**
         * Item type codes in display order; duplicates are allowed and give repeated rows.
         */
        private final List<Integer> items = new ArrayList<>();
        /**
         * Null means no colour has been set, so binding leaves the text colour alone.
         */
        private Integer titleColor;

        void addItem(int type) {
            items.add(type);
            // Only the new last row is announced, so the rows already shown are not rebound.
            notifyItemInserted(items.size() - 1);
        }

        /** Empties the list; call notifyDataSetChanged once the new items are added. */
        public void clearItems() {
            // Sends no notification itself, so the list keeps showing the old rows until
            // notifyDataSetChanged is called.
            items.clear();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.common_row_option, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            final int type = items.get(position);
            holder.title.setText(getItemTitle(type));
            if (titleColor != null) {
                holder.title.setTextColor(titleColor);
            }
            int icon = getItemIcon(type);
            // A recycled row may still show another item's icon, so a type without an icon clears
            // the image instead.
            if (icon != 0) {
                holder.icon.setImageResource(icon);
            } else {
                holder.icon.setImageDrawable(null);
            }
            holder.itemView.setOnClickListener(v -> onItemClick(type));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
