/*
 * Backs a country spinner whose position 0 is a "no selection" entry placed ahead of the supplied
 * countries. Each row shows a flag drawable found by name from the country's three-letter ISO
 * code, plus the localized name; the flag is hidden when no drawable matches. getItem returns null
 * for the placeholder, and getItemPosition maps a country id to a spinner index that already
 * counts the placeholder.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.myjoxko.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SpinnerCountriesAdapter extends ArrayAdapter<Country> {

    private final Context ctx;
    /**
     * Holds the placeholder at index 0 followed by the supplied countries, so this list is one
     * longer than the array given to the superclass.
     */
    private final ArrayList<Country> countries;

    public SpinnerCountriesAdapter(Context context, int textViewResourceId, Country[] countries) {
        super(context, textViewResourceId, countries);
        this.ctx = context;
        // Copies the array into a growable list, which lets the placeholder be inserted without
        // changing the caller's array.
        this.countries = new ArrayList<Country>(Arrays.asList(countries));
        // Adds a default-constructed Country at index 0, which shifts every real country up by one
        // position.
        this.countries.add(0, new Country());
    }

    /**
     * The returned array includes the placeholder at index 0.
     */
    public Country[] getCountries() {
        return this.countries.toArray(new Country[]{});
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Country getItem(int position) {
        // Returns null for the placeholder, so a caller reading the selected item must handle null
        // when nothing is chosen.
        if(position == 0) return null;
        return this.countries.get(position);
    }

    /**
     * Searches the list that includes the placeholder, so the index it returns is a spinner
     * position. For example, the first supplied country comes back as 1. It returns -1 if no
     * country matches.
     */
    public int getItemPosition(int id){
        int i = 0;
        for(Country country : countries) {
            if(country.getId() == id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Routing through getCustomView makes the drop-down rows look the same as the closed
        // spinner.
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a new row on every call and ignores convertView.
     */
    public View getCustomView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View spinner = inflater.inflate(R.layout.spinner_value_country, parent, false);
        TextView tvCountry = spinner.findViewById(R.id.tv_country);
        ImageView ivCountry = spinner.findViewById(R.id.iv_country);

        // Position 0 draws the fixed placeholder flag and text instead of reading the placeholder
        // Country's fields.
        if (position == 0) {
            ivCountry.setImageResource(R.drawable.flag_no_country);
            ivCountry.setVisibility(View.VISIBLE);
            tvCountry.setText(R.string.country_no_selection);
        }
        else {
            Country country = this.countries.get(position);
            tvCountry.setText(country.getLocalizedName());
            // Builds the drawable name from the lowercased ISO code. For example, the code "ABC"
            // gives "flag_abc".
            String imageName = "flag_" + country.getIso_code3().toLowerCase();
            // getIdentifier returns 0 when no drawable has that name.
            int imageResource = this.ctx.getResources().getIdentifier(imageName,
                    "drawable", this.ctx.getPackageName());
            if (imageResource != 0) {
                ivCountry.setImageResource(imageResource);
                ivCountry.setVisibility(View.VISIBLE);
            }
            else {
                // GONE removes the image from the layout, so the text takes its space.
                ivCountry.setVisibility(View.GONE);
            }
        }
        return spinner;
    }
}
