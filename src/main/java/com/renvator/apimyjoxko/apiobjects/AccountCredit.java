package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

/**
 * Represent the amount of money that an user can add from it payment method saved
 */
public class AccountCredit implements Serializable {
    /**
     * Both values arrive as text with a currency sign, e.g. "10€".
     */
    String credit_value, solde;

    /**
     * @return The credit value as a string, for example "10€". See {@link #parseCreditValue()} to get it as a number
     */
    public String getCredit_value() { return credit_value; }
    /**
     * @return The solde as a string, for example "10€". See {@link #parseSolde()} to get it as a number
     */
    public String getSolde() { return solde; }

    /**
     * @return The credit value parsed in double from the String returned by {@link #getCredit_value()}. -1 will be returned if something goes wrong.
     * This is just a shortcut to get a number from the function {@link #getCredit_value()}
     */
    public double parseCreditValue(){
        try{
            // Strips spaces and "€" and turns a comma into a dot: "1 234,50 €" gives 1234.5. A
            // null value or any other currency sign ends in the catch and gives -1.
            return Double.parseDouble(credit_value.replace(" ","").replace("€","").replace(",","."));
        }catch (Exception e){
            return -1;
        }
    }

    /**
     * @return The solde amount parsed in double from the String returned by {@link #getSolde()}. -1 will be returned if something goes wrong.
     */
    public double parseSolde(){
        try{
            // Same cleaning rules and the same -1 result as parseCreditValue().
            return Double.parseDouble(solde.replace(" ","").replace("€","").replace(",","."));
        }catch (Exception e){
            return -1;
        }
    }
}
