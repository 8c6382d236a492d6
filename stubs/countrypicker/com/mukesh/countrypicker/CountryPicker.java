// Stand-in for the country-picker library, which no registry here serves: countries named from
// their ISO codes, a dialog to pick one, and the listener called with the pick.
package com.mukesh.countrypicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPicker {
    private final OnCountryPickerListener listener;
    private List<Country> countries = new ArrayList<>();

    public interface OnCountryPickerListener {
        void onSelectCountry(Country country);
    }

    private CountryPicker(Builder builder) {
        listener = builder.listener;
        for (String code : Locale.getISOCountries()) {
            countries.add(countryOf(code));
        }
    }

    private static Country countryOf(String code) {
        return new Country(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH));
    }

    public Country getCountryByISO(String code) {
        for (Country country : countries) {
            if (country.getCode().equalsIgnoreCase(code)) return country;
        }
        return null;
    }

    public void setCountries(List<Country> countries) {
        this.countries = new ArrayList<>(countries);
    }

    public void showDialog(Activity activity) {
        CharSequence[] names = new CharSequence[countries.size()];
        for (int i = 0; i < names.length; i++) names[i] = countries.get(i).getName();
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> {
                    if (listener != null) listener.onSelectCountry(countries.get(which));
                })
                .show();
    }

    public static class Builder {
        private OnCountryPickerListener listener;

        public Builder with(Context context) {
            return this;
        }

        /**
         * canSearch is ignored: the dialog here is a plain list of names with no search box,
         * unlike the library's picker, which can show one.
         */
        public Builder canSearch(boolean canSearch) {
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(this);
        }
    }
}
