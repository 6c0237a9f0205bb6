package com.renvator.apimyjoxko.apiobjects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * <p>Represent a user account
 * The content of this object can be obtained by its getter functions</p>
 */
public class Account implements Serializable {
    int id;
    String UUID;//Unique user ID
    int country_id;//The id of the user's country
    String firstname, lastname, email, birthdate, number; //Same informations given by the user during the signup
    double solde; //The solde of the user
    String solde_currency; //The user currency (i.e. 'EUR' or 'USD')
    int total_achat_livraison, statut_vip;
    Country country;

    /**
     * Return the current account's solde minus the price of the items in parameters
     * This can be usefull to know the real solde compared to the methode {@link #getSolde()}
     * @return A amount of money corresponding to the account's solde minus the price of all items in the cartItems parameter
     */
    public double getTheoricalSolde(CartItem[] cartItems){
        // Sums getFinalPrice() of every item, so promotion-code discounts are already taken off.
        // An empty array returns solde unchanged; a null array throws NullPointerException.
        // Example: solde 50 with items at 10 and 5.5 gives 34.5.
        double total = 0;
        for(CartItem c : cartItems){
            total += c.getFinalPrice();
        }
        return solde-total;
    }

    /**
     * @return The account's id
     */
    public int getId() {
        return id;
    }

    /**
     * @return The country's id set for this account. You can use the {@link #getCountry()} to get the native object
     */
    public int getCountry_id(){ return country_id; }

    /**
     * @return The country object of this account
     */
    public Country getCountry() {
        return country;
    }

    /**
     * @return A amount of money corresponding to the account's solde
     */
    public double getSolde() {
        return solde;
    }

    /**
     * Set the amount of money of the account
     * @param solde The amount to set
     */
    public void setSolde(double solde) {
        this.solde = solde;
    }

    /**
     * @return The given account's birthdate during signup proccess
     */
    public String getBirthdate() {
        return birthdate;
    }
    /**
     * @return The firstname of the user configured during signup proccess
     */
    public String getFirstname() {
        return firstname;
    }
    /**
     * @return The firstname and the lastname of the user, separated by a space
     */
    public String getFullname() { return (firstname+" "+lastname).trim(); }
    /**
     * @return The lastname of the user configured during signup proccess
     */
    public String getLastname() {
        return lastname;
    }
    /**
     * @return The email of the user configured during signup proccess
     */
    public String getEmail() {
        return email;
    }
    /**
     * @return The currency of the solde
     */
    public String getSolde_currency() {
        return solde_currency;
    }
    /**
     * @return The currency symbol of the solde, or the currency code if no symbol can be found
     */
    public String getSolde_currency_symbol(){
        String s = solde_currency;
        // Currency.getInstance throws on a null or unknown code; the raw code is kept in that
        // case. The symbol depends on the default locale, e.g. "€" or "US$".
        try{
            s = Currency.getInstance(s).getSymbol();
        }catch (Exception e){}
        return s;
    }
    /**
     * @return A human readable formated solde. {@link #getSolde()} return a double, formatted and complete with the {@link #getSolde_currency()} currency symbol
     */
    public String getSoldeHumanReadable() {
        // Always two decimals with the device's decimal separator, e.g. 12.5 becomes "12,50 €" in
        // a French locale.
        return String.format(Locale.getDefault(), "%.2f",solde)+" "+getSolde_currency_symbol();
    }
    /**
     * @return The user given number during the signup proccess
     */
    public String getNumber() {
        return number;
    }

    /**
     * Get a String of the birthdate completly depending to the account's locale with the same format as the date picker.
     * In the case of french, a result can be 22/02/2005
     * @return The localized birthdate, or an empty string if it is unknown or cannot be parsed
     */
    public String getBirthdateLocalized(Context c){
        if(birthdate == null)
            return "";
        // birthdate must be "yyyy-MM-dd"; any other shape lands in the catch and gives "". The
        // output order and separators come from the device date settings.
        try{
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(birthdate);
            return DateFormat.getDateFormat(c).format(date);
        }catch (Exception e){
            return "";
        }
    }

    /**
     * return a bitmap rotated of the given degree from an another bitmap
     * @param source The source bitmap to rotate
     * @param angle The degree of rotation to apply to this bitmap
     * @return A rotated bitmap
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Builds a new bitmap with filtering on; the source is left as it is and is not recycled
        // here.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Encode a given file with his uri to a base64 image to transfer it easily
     * and make some procressing on it to fasten it
     * @param uri A uri of an image file to compress and encode in a base64
     * @param a The activity to make this conversion
     * @return A string base64 of the rotated and resized image
     * @throws Exception If something wrong happen
     */
    public static String encodePhotoUriToBase64(Uri uri, Activity a) throws Exception{
        if(uri == null)
            return null;
        // Two streams are opened because ExifInterface and decodeStream each read their own stream
        // from the start.
        ExifInterface ei;
        Bitmap photo;
        try (InputStream exifStream = a.getContentResolver().openInputStream(uri);
             InputStream photoStream = a.getContentResolver().openInputStream(uri)) {
            ei = new ExifInterface(exifStream);
            photo = BitmapFactory.decodeStream(photoStream);
        }

        //rotate bitmap
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                photo = rotateImage(photo, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                photo = rotateImage(photo, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                photo = rotateImage(photo, 270);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                break;
        }

        //resize photo
        int TARGET_IMAGE_HEIGTH_WIDTH = 200;
        // Rotation happens before this so the ratio matches the upright image. The longest side
        // becomes 200: 4000x3000 gives ratio 1.333 and 200x150, 3000x4000 gives 0.75 and 150x200.
        float ratio = (float)photo.getWidth()/photo.getHeight();
        int width,height;
        if(1 > ratio){
            width = (int)(TARGET_IMAGE_HEIGTH_WIDTH *  ratio);
            height = TARGET_IMAGE_HEIGTH_WIDTH;
        }else{
            width = TARGET_IMAGE_HEIGTH_WIDTH;
            height = (int)(TARGET_IMAGE_HEIGTH_WIDTH / ratio);
        }
        // Smaller images are scaled up as well: 100x50 becomes 200x100.
        photo = Bitmap.createScaledBitmap(photo, width, height, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byte_arr = baos.toByteArray();
        // The bytes are already copied out, so the bitmap can be recycled; it must not be used
        // after this line.
        photo.recycle();
        // Base64.DEFAULT inserts line breaks; decodeBase64ToPhoto decodes with the same flag.
        return Base64.encodeToString(byte_arr, Base64.DEFAULT);
    }

    /**
     * Decode a base64 string to a bitmap
     * @param b64 The base64 string following the same format as the generate the function {@link #encodePhotoUriToBase64(Uri, Activity)}
     * @param a Unused
     * @return A parsed bitmap from the base64 string
     */
    public static Bitmap decodeBase64ToPhoto(String b64, Activity a){
        // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
        // returns null when the bytes are not an image.
        byte[] decodedBytes = Base64.decode(b64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
