package com.renvator.apimyjoxko;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The utility class.
 */
public class Functions
{
	
	/**
	 * @param milisec The time to sleep in ms
	 */
	public static void sleep(final int milisec)
	{
		try
		{
			// An interrupt ends the wait early and is swallowed, so callers cannot tell it
			// happened.
			Thread.sleep(milisec);
		}
		catch (final Exception ignore) { }
	}
	
	/**
	 * Checks the validity of a JSON.
	 *
	 * @param json The string to check.
	 *
	 * @return true if the string is a valid JSON.
	 */
	public static boolean isJSONValid(@Nullable final String json)
	{
		try
		{
			// The parse is lenient: it takes null or empty input as null and a bare word as a
			// string, so only an object or an array counts as valid.
			final Object parsed = new Gson().fromJson(json, Object.class);
			if (!(parsed instanceof Map) && !(parsed instanceof List))
				return false;
		}
		catch (final JsonSyntaxException ex)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Converts a string to a date, with the given pattern.
	 *
	 * @param date    The string to convert
	 * @param pattern The pattern of the string to convert to Date
	 *
	 * @return The Calendar created from the string, or null if an error occurred.
	 */
	public static @Nullable
	Calendar getDateFromString(final String date, @NonNull final String pattern)
	{
		try
		{
			if (date == null || date.equals(""))
				throw (new Exception("Date is empty"));
			// Month and day names are parsed in the device locale; the format is lenient by
			// default, so out-of-range fields roll over instead of failing.
			final SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(Objects.requireNonNull(formatter.parse(date)));
			return (calendar);
		}
		catch (final Exception error)
		{
			// Empty input and parse failures both end here and return null.
			Log.d(API.LOG_TAG, "getDateFromString(): ERROR: " + error.getMessage());
			return (null);
		}
	}
	
	/**
	 * Converts a price (double) into a formatted value with the euro symbol.
	 *
	 * @param price The price to format
	 *
	 * @return The formatted string
	 */
	public static String formatPriceToEuro(final double price)
	{
		// The device locale decides separators and symbol position; only the currency is forced to
		// euro.
		final NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
		// Extra digits are rounded, e.g. 3.456 becomes 3.46.
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setCurrency(Currency.getInstance("EUR"));
		return (numberFormat.format(price));
	}
	
}
