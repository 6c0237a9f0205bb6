package com.renvator.myjoxko.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.HTTPManager;
import com.renvator.apimyjoxko.apiobjects.Account;
import com.renvator.apimyjoxko.apiobjects.CartItem;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.apimyjoxko.apiobjects.TopupOperator;
import com.renvator.apimyjoxko.apiobjects.TopupOperatorProduct;
import com.renvator.apimyjoxko.apiobjects.TopupOperatorProductType;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SpinnerTopupOperatorsAdapter;
import com.renvator.myjoxko.utilities.MessageBox;

import java.util.Locale;

/**
 * Screen where the user picks an operator, a product type ("Voix", "Data" or "Forfait") and an
 * amount to top up phoneNumber, then adds it to the cart. Operators and cart items load on a
 * worker thread. The selected type name then drives every product lookup.
 */
public class TopupProductSelectionActivity extends AppCompatActivity {

    private Login loginInfo;
    private int countryId;
    private int serviceProductId;
    private String phoneNumber;
    /**
     * Written on the loading thread and read only from code posted to the UI thread afterwards
     * through setAvailableTopup.
     */
    private TopupOperator[] topupOperators;
    /**
     * Passed with the account to isSuffisantSolde, so a product's availability depends on what is
     * already in the cart.
     */
    private CartItem[] cartItems;
    /**
     * Holds "Voix", "Data", "Forfait", or null until a type is first selected. It is passed
     * unchanged to getSingleProducts and getAllProducts, so it must match the tags set in
     * updateAvailableTopupProductTypes.
     */
    private String topupProductTypeNameSelected = null;

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_product_selection);

        // Extraction des données passés en paramètre
        Intent intent = getIntent();
        loginInfo = (Login) intent.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        // -1 when the extra is absent; it is sent to the API as it is.
        countryId = intent.getIntExtra(ActivityManager.INTENT_EXTRA_COUNTRY_ID, -1);
        serviceProductId = intent.getIntExtra(ActivityManager.INTENT_EXTRA_SERVICE_PRODUCT_ID, -1);
        phoneNumber = intent.getStringExtra(ActivityManager.INTENT_EXTRA_PHONE_NUMBER);

        // Initialisation des divers éléments graphiques
        initUIComponents();
        // Listeners are attached before loading starts, so the buttons and type views respond as
        // soon as the worker thread fills the screen.
        initOnClickListeners();
        setDefaultUIValues();
        loadInterface();
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Initialisation des composants d'interface utilisateur
     */
    private void initUIComponents()
    {
        // On active l'affichage du bouton de la barre d'action pour revenir à la page précédente
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Affectation des méthodes 'onClick' des divers éléments graphiques
     */
    private void initOnClickListeners()
    {
        findViewById(R.id.bt_topup_cancel).setOnClickListener(onClick_bt_topup_cancel);
        findViewById(R.id.bt_topup_confirm).setOnClickListener(onClick_bt_topup_confirm);

        findViewById(R.id.tv_topup_product_type_credit_appel).setOnClickListener(onClick_tv_topup_product_type);
        findViewById(R.id.tv_topup_product_type_data).setOnClickListener(onClick_tv_topup_product_type);
        findViewById(R.id.tv_topup_product_type_forfait).setOnClickListener(onClick_tv_topup_product_type);
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Chargement des données nécessaires à l'affichage de l'interface
     */
    private void loadInterface()
    {
        loadInterfaceData();
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Retour à la page précédente
     */
    @Override
    public void onBackPressed() {
        // On cache le clavier virtuel
        Functions.hideKeyboard(this);

        // On applique le comportement par défaut de la méthode
        super.onBackPressed();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Bouton dans la barre d'action pour revenir à la page précédente
            case android.R.id.home:
                // onBackPressed is called so the keyboard is hidden; super is still called and its
                // result returned.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Ajout du résultat de l'activité
     */
    private void setActivityResult(int resultCode)
    {
        // loginInfo is sent back because confirmTopup updates its account and cart in place. The
        // parent needs that copy to see the new state.
        Intent intent = new Intent();

        // On transmet les informations de connexion à l'activité parent
        intent.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo);

        // On affecte le résultat de l'activité
        setResult(resultCode, intent);
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Affichage du cercle de progression si la variable 'show' est à 'true'
     *
     * @param show Variable indiquant si on doit afficher le cercle de progression
     */
    private void showProgress(final boolean show)
    {
        // Exécution du code dans l'activité principale
        runOnUiThread(new Runnable() {
            // showProgress is called from worker threads in loadInterfaceData and confirmTopup, so
            // view changes are posted to the UI thread.
            public void run() {
                // On cache le clavier virtuel
                Functions.hideKeyboard(TopupProductSelectionActivity.this);

                // On affiche ou on cache le cercle de progression
                findViewById(R.id.layout_progress).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Appel de la méthode de la classe parent
        super.onActivityResult(requestCode, resultCode, intent);

    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /////////////
    /////////////    Gestion de l'interface graphique
    /////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Chargement de la liste des opérateurs disponibles
     */
    private void setAvailableTopup()
    {
        // On récupère le Spinner pour l'affichage de la liste des opérateurs disponibles
        final Spinner spinner = findViewById(R.id.sp_topup_operators);
        // topupOperators is never null or empty here: loadInterfaceData throws before posting this
        // method in that case.
        spinner.setAdapter(new SpinnerTopupOperatorsAdapter(this, android.R.layout.simple_spinner_item, topupOperators));

        // Appel de la méthode lors de la sélection d'un nouvel élément
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Mise à jour des types de rechargement disponibles
                updateAvailableTopupProductTypes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Spinner selection callbacks can arrive later, after layout. The explicit call below
        // builds the type views at once; if the listener also fires, the same state is simply
        // rebuilt.
        spinner.setSelection(0);

        // Mise à jour des types de rechargement disponibles
        updateAvailableTopupProductTypes();
    }

    ///////////////////////////////////////////////////////////////////////////

    private final View.OnClickListener onClick_bt_topup_cancel = new View.OnClickListener() {
        public void onClick(View v) {
            // No result is set on this path, so the parent receives RESULT_CANCELED.
            finish();
        }
    };

    ///////////////////////////////////////////////////////////////////////////

    private final View.OnClickListener onClick_tv_topup_product_type = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On récupère le tag associé à la TextView
            String productTypeName = (String) v.getTag();

            // On affecte le type de rechargement sélectionné
            setTopupProductSelection(productTypeName);
        }
    };

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Définition du type de rechargement sélectionné
     * @param topupProductTypeName Nom du type de rechargement sélectionné
     */
    private void setTopupProductSelection(String topupProductTypeName)
    {
        // On définit les variables pour chaque type de rechargement
        final TextView tvTopupProductTypeCreditAppel = findViewById(R.id.tv_topup_product_type_credit_appel);
        final TextView tvTopupProductTypeData = findViewById(R.id.tv_topup_product_type_data);
        final TextView tvTopupProductTypeForfait = findViewById(R.id.tv_topup_product_type_forfait);

        // On détermine la couleur d'arrière-plan et de la police de la 'TableCell' sélectionnée
        switch(topupProductTypeName)
        {
            // Rechargement de type 'Crédit appel'
            case "Voix":

                // On s'assure que le type de rechargement est bien activé
                if(tvTopupProductTypeCreditAppel.isEnabled())
                {
                    // On affecte la valeur de la sélection
                    topupProductTypeNameSelected = "Voix";

                    // On définit la couleur de la TextView sélectionné
                    tvTopupProductTypeCreditAppel.setBackgroundResource(R.color.colorPaletteBrownRed);
                    tvTopupProductTypeCreditAppel.setTextColor(getColor(R.color.colorWhite));

                    // On définit la couleur des TextView non sélectionnés
                    if(tvTopupProductTypeData.isEnabled()) {
                        tvTopupProductTypeData.setBackgroundResource(R.color.colorPaletteBrown2);
                        tvTopupProductTypeData.setTextColor(getColor(R.color.colorBlack));
                    }
                    if(tvTopupProductTypeForfait.isEnabled()) {
                        tvTopupProductTypeForfait.setBackgroundResource(R.color.colorPaletteBrown2);
                        tvTopupProductTypeForfait.setTextColor(getColor(R.color.colorBlack));
                    }
                }
                break;

            // Rechargement de type 'Data'
            case "Data":

                // On s'assure que le type de rechargement est bien activé
                if(tvTopupProductTypeData.isEnabled())
                {
                    // On affecte la valeur de la sélection
                    topupProductTypeNameSelected = "Data";

                    // On définit la couleur de la TextView sélectionné
                    tvTopupProductTypeData.setBackgroundResource(R.color.colorPaletteBrownRed);
                    tvTopupProductTypeData.setTextColor(getColor(R.color.colorWhite));

                    // On définit la couleur des TextView non sélectionnés
                    if(tvTopupProductTypeCreditAppel.isEnabled()) {
                        tvTopupProductTypeCreditAppel.setBackgroundResource(R.color.colorPaletteBrown2);
                        tvTopupProductTypeCreditAppel.setTextColor(getColor(R.color.colorBlack));
                    }
                    if(tvTopupProductTypeForfait.isEnabled()) {
                        tvTopupProductTypeForfait.setBackgroundResource(R.color.colorPaletteBrown2);
                        tvTopupProductTypeForfait.setTextColor(getColor(R.color.colorBlack));
                    }
                }
                break;

            // Rechargement de type 'Forfait'
            case "Forfait":

                // On s'assure que le type de rechargement est bien activé
                if(tvTopupProductTypeForfait.isEnabled())
                {
                    // On affecte la valeur de la sélection
                    topupProductTypeNameSelected = "Forfait";

                    // On définit la couleur de la TextView sélectionné
                    tvTopupProductTypeForfait.setBackgroundResource(R.color.colorPaletteBrownRed);
                    tvTopupProductTypeForfait.setTextColor(getColor(R.color.colorWhite));

                    // On définit la couleur des TextView non sélectionnés
                    if(tvTopupProductTypeData.isEnabled()) {
                        tvTopupProductTypeData.setBackgroundResource(R.color.colorPaletteBrown2);
                        tvTopupProductTypeData.setTextColor(getColor(R.color.colorBlack));
                    }
                    if(tvTopupProductTypeCreditAppel.isEnabled()) {
                        tvTopupProductTypeCreditAppel.setBackgroundResource(R.color.colorPaletteBrown2);
                        tvTopupProductTypeCreditAppel.setTextColor(getColor(R.color.colorBlack));
                    }
                }
                break;
        }

        // On met à jour la liste des rechargements disponibles
        updateAvailableTopupProducts();
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Mise à jour des types de rechargement disponibles à partir de l'opérateur sélectionné
     */
    private void updateAvailableTopupProductTypes()
    {
        // On récupère le Spinner pour l'affichage de la liste des opérateurs disponibles
        final Spinner spinner = findViewById(R.id.sp_topup_operators);

        // On définit les variables pour chaque type de rechargement
        final TextView tvTopupProductTypeCreditAppel = findViewById(R.id.tv_topup_product_type_credit_appel);
        final TextView tvTopupProductTypeData = findViewById(R.id.tv_topup_product_type_data);
        final TextView tvTopupProductTypeForfait = findViewById(R.id.tv_topup_product_type_forfait);

        // On recherche les types de rechargement disponibles pour l'opérateur sélectionné
        TopupOperatorProductType[] productTypes = ((TopupOperator) spinner.getSelectedItem()).getAllProductTypes();

        // On recherche les types de rechargement disponibles
        boolean typeCreditAppelAvailable = false;
        boolean typeDataAvailable = false;
        boolean typeForfaitAvailable = false;
        // else-if chain: a product type counts for at most one category, and the first matching
        // check wins.
        for(TopupOperatorProductType productType : productTypes)
        {
            if(productType.isTypeCreditAppel()) {
                typeCreditAppelAvailable = true;
            }
            else if(productType.isTypeData()) {
                typeDataAvailable = true;
            }
            else if(productType.isTypeForfait()) {
                typeForfaitAvailable = true;
            }
        }

        // Si le type de rechargement 'Crédit appel' est disponible
        if(typeCreditAppelAvailable) {
            // On active la TextView
            tvTopupProductTypeCreditAppel.setBackgroundResource(R.color.colorPaletteBrown2);
            tvTopupProductTypeCreditAppel.setTextColor(getColor(R.color.colorBlack));
            // This tag is what the click listener reads back, so it must equal the case label in
            // setTopupProductSelection.
            tvTopupProductTypeCreditAppel.setTag("Voix");
            tvTopupProductTypeCreditAppel.setEnabled(true);
        }
        // Si le type de rechargement 'Credit appel' n'est pas disponible
        else {
            // On désactive la TextView
            tvTopupProductTypeCreditAppel.setBackgroundResource(R.color.colorLightGray);
            tvTopupProductTypeCreditAppel.setTextColor(getColor(R.color.colorGray));
            tvTopupProductTypeCreditAppel.setEnabled(false);
        }

        // Si le type de rechargement 'Data' est disponible
        if(typeDataAvailable) {
            // On active la TextView
            tvTopupProductTypeData.setBackgroundResource(R.color.colorPaletteBrown2);
            tvTopupProductTypeData.setTextColor(getColor(R.color.colorBlack));
            tvTopupProductTypeData.setTag("Data");
            tvTopupProductTypeData.setEnabled(true);
        }
        // Si le type de rechargement 'Data' n'est pas disponible
        else {
            // On désactive la TextView
            tvTopupProductTypeData.setBackgroundResource(R.color.colorLightGray);
            tvTopupProductTypeData.setTextColor(getColor(R.color.colorGray));
            tvTopupProductTypeData.setEnabled(false);
        }

        // Si le type de rechargement 'Forfait' est disponible
        if(typeForfaitAvailable) {
            // On active la TextView
            tvTopupProductTypeForfait.setBackgroundResource(R.color.colorPaletteBrown2);
            tvTopupProductTypeForfait.setTextColor(getColor(R.color.colorBlack));
            tvTopupProductTypeForfait.setTag("Forfait");
            tvTopupProductTypeForfait.setEnabled(true);
        }
        // Si le type de rechargement 'Forfait' n'est pas disponible
        else {
            // On désactive la TextView
            tvTopupProductTypeForfait.setBackgroundResource(R.color.colorLightGray);
            tvTopupProductTypeForfait.setTextColor(getColor(R.color.colorGray));
            tvTopupProductTypeForfait.setEnabled(false);
        }

        // On sélectionne le premier type de rechargement disponible, 'Crédit appel' en priorité
        setTopupProductSelection(typeCreditAppelAvailable ? "Voix" : (typeDataAvailable ? "Data" : "Forfait"));
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Mise à jour des produits à afficher à partir du type de rechargement sélectionné et de l'opérateur sélectionné
     */
    private void updateAvailableTopupProducts()
    {
        // On récupère le Spinner pour l'affichage de la liste des opérateurs disponibles
        final Spinner spinner = findViewById(R.id.sp_topup_operators);

        // On définit le conteneur pour afficher la liste des produits disponibles
        final LinearLayout llContainerTopupProducts = findViewById(R.id.ll_container_topup_products);

        // On recherche l'opérateur sélectionné
        final TopupOperator topupOperator = (TopupOperator) spinner.getSelectedItem();

        // On récupère le compte de l'utilisateur
        final Account account = loginInfo.getAccount();

        // On recherche les produits disponibles pour le type de rechargement sélectionné et l'opérateur sélectionné
        final TopupOperatorProduct[] topupOperatorProducts = topupOperator.getSingleProducts(topupProductTypeNameSelected);

        // On efface le contenu de la liste des produits
        llContainerTopupProducts.removeAllViews();

        // On parcourt les rechargement disponibles
        boolean firstCheckedProductSelected = false;
        // Only the first affordable product starts checked. Example: with products A
        // (unaffordable), B and C, B is checked and C is not.
        for(TopupOperatorProduct topupOperatorProduct : topupOperatorProducts)
        {
            // On définit l'élément graphique à afficher pour l'affichage du produit
            View viewTopupService = getLayoutInflater().inflate(R.layout.layout_topup_service_selection, null);

            // On définit différentes variables pour l'élément graphique
            RadioButton rbService = viewTopupService.findViewById(R.id.rb_service);
            TextView tvPromoInitialPrice = viewTopupService.findViewById(R.id.tv_promotion_initial_price);

            // On affecte l'ID du produit à la variable 'tag' du bouton radio
            rbService.setTag(topupOperatorProduct.getId());

            // On définit l'action à exécuter lors du clic sur l'élément entier
            viewTopupService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On recherche les éléments graphiques enfants de la vue
                    for (View childView : Functions.getAllChildrenViews(v))
                    {
                        if(childView instanceof RadioButton) {
                            RadioButton rbService = (RadioButton) childView;
                            rbService.setChecked(true);
                            break;
                        }
                    }
                }
            });

            // Si le produit a une promotion associée
            if(topupOperatorProduct.hasPromotion())
            {
                // On affiche la valeur nominale initiale barré
                tvPromoInitialPrice.setVisibility(View.VISIBLE);
                // OR keeps the existing paint flags and adds strike-through.
                tvPromoInitialPrice.setPaintFlags(tvPromoInitialPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // On applique l'effet 'barré'
                tvPromoInitialPrice.setText(String.format(Locale.getDefault(),"(%s)", topupOperatorProduct.getFacialValue()));

                // On applique la couleur de la police de la RadioButton en 'vert' (=promotion)
                rbService.setTextColor(ContextCompat.getColor(this, R.color.colorSuccess));

                // Les rechargements de type 'Data' et 'Forfait' peuvent afficher une description
                if((topupProductTypeNameSelected.equals("Data") || topupProductTypeNameSelected.equals("Forfait")) && topupOperatorProduct.hasDescription()) {
                    rbService.setText(String.format(Locale.getDefault(), "%s (%s)", topupOperatorProduct.getPrice(), topupOperatorProduct.getDescription()));
                }
                else {
                    rbService.setText(String.format(Locale.getDefault(), "%s (%s)", topupOperatorProduct.getPrice(), topupOperatorProduct.getFacialValuePromotion()));
                }
            }

            // Si aucune promotion n'est associée
            else
            {
                // On masque le TextView associée à la valeur nominale initiale
                tvPromoInitialPrice.setVisibility(View.GONE);

                // On affecte les variables 'text' du bouton radio
                rbService.setText(String.format(Locale.getDefault(), "%s (%s)", topupOperatorProduct.getPrice(), topupOperatorProduct.getFacialValue()));

                // Les rechargements de type 'Data' et 'Forfait' peuvent afficher une description
                if ((topupProductTypeNameSelected.equals("Data") || topupProductTypeNameSelected.equals("Forfait")) && topupOperatorProduct.hasDescription()) {
                    rbService.setText(String.format(Locale.getDefault(), "%s (%s)", topupOperatorProduct.getPrice(), topupOperatorProduct.getDescription()));
                } else {
                    rbService.setText(String.format(Locale.getDefault(), "%s (%s)", topupOperatorProduct.getPrice(), topupOperatorProduct.getFacialValue()));
                }
            }

            // On vérifie si le client a suffisamment de fonds sur son compte
            if(topupOperatorProduct.isSuffisantSolde(account, cartItems))
            {
                // On active le bouton radio
                rbService.setEnabled(true);

                // On sélectionne le premier montant
                rbService.setChecked(!firstCheckedProductSelected);

                // On affecte la méthode 'onCheckedChange' à exécuter lorsque l'état du bouton radio change
                rbService.setOnCheckedChangeListener(onCheckedChange_rb_operatorProduct);

                firstCheckedProductSelected = true;
            }
            else
            {
                // On rend le service semi-transparent pour montrer qu'il est désactivé
                rbService.setAlpha(0.4f);

                // On décoche le bouton radio
                rbService.setChecked(false);

                // On affecte la méthode 'onCheckedChange' à exécuter lorsque l'état du bouton radio change
                rbService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Unchecking calls this listener again with false; returning here avoids a
                        // loop and a second message.
                        if(!b) return;

                        // On décoche le bouton radio
                        compoundButton.setChecked(false);

                        // On affiche un message d'erreur sans titre
                        MessageBox.show(-1, R.string.msg_box_topup_product_solde_insufisant, TopupProductSelectionActivity.this);
                    }
                });
            }

            // On a ajoute l'élément graphique à la liste des produits disponibles
            llContainerTopupProducts.addView(viewTopupService);
        }

        // Si l'opérateur a un produit personnalisé
        if(topupOperator.isCustomProductAvailable())
        {
            // On récupère le produit associé au montant personnalisé
            final TopupOperatorProduct topupOperatorProduct = topupOperator.getCustomProduct();

            // On définit l'élément graphique à afficher pour l'affichage du produit
            View viewTopupService = getLayoutInflater().inflate(R.layout.layout_topup_service_custom_selection, null);

            // On définit différentes variables pour l'élément graphique
            RadioButton rbService = viewTopupService.findViewById(R.id.rb_service);
            EditText etServiceValue = viewTopupService.findViewById(R.id.et_service_value);
            TextView tvServiceMinMax = viewTopupService.findViewById(R.id.tv_service_min_max);

            // On affecte l'ID du produit à la variable 'tag' du bouton radio
            rbService.setTag(topupOperatorProduct.getId());

            // On sélectionne le premier montant si aucun montant n'est déjà sélectionné
            rbService.setChecked(!firstCheckedProductSelected);

            // On définit l'action à exécuter lors du clic sur l'élément entier
            viewTopupService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On recherche les éléments graphiques enfants de la vue
                    for (View childView : Functions.getAllChildrenViews(v))
                    {
                        if(childView instanceof RadioButton) {
                            RadioButton rbService = (RadioButton) childView;
                            rbService.setChecked(true);
                            break;
                        }
                    }
                }
            });

            // On affecte la méthode 'onCheckedChange' à exécuter lorsque l'état du bouton radio change
            rbService.setOnCheckedChangeListener(onCheckedChange_rb_operatorProduct);

            // On définit les valeurs du champ de texte
            etServiceValue.setText("");
            // getTopupOperatorProductValueSelected finds this field by the same "ET_" + id string,
            // so both must keep the same format.
            etServiceValue.setTag("ET_"+topupOperatorProduct.getId());

            // On définit la valeur minimale et maximale pour le champ de texte
            tvServiceMinMax.setText(getString(R.string.topup_product_selection_tv_service_multirange_min_max, topupOperatorProduct.getMinPriceEuro(), topupOperatorProduct.getMaxPriceEuro()));

            // On a ajoute l'élément graphique à la liste des produits disponibles
            llContainerTopupProducts.addView(viewTopupService);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Action effectuée lors de la sélection d'un bouton radio c'est à dire le montant de rechargement sélectionné
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChange_rb_operatorProduct = new CompoundButton.OnCheckedChangeListener() {
        // Radios live in separate inflated rows, so mutual exclusion is done by hand. When one
        // becomes checked, every other product radio found by its id tag is unchecked.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Unchecks made below call back here with false and stop at this line.
            if(!isChecked) return;

            // On récupère l'id du produit sélectionné
            int productId = (int)compoundButton.getTag();

            // On récupère le conteneur pour afficher la liste des produits disponibles
            final LinearLayout llContainerTopupProducts = findViewById(R.id.ll_container_topup_products);

            // On recherche l'opérateur sélectionné
            final TopupOperator topupOperator = (TopupOperator)((Spinner) findViewById(R.id.sp_topup_operators)).getSelectedItem();

            // On recherche les produits disponibles pour le type de rechargement sélectionné et l'opérateur sélectionné
            final TopupOperatorProduct[] topupOperatorProducts = topupOperator.getAllProducts(topupProductTypeNameSelected);

            // On se positionne sur les produits disponibles
            for(TopupOperatorProduct topupOperatorProduct : topupOperatorProducts)
            {
                // Si l'ID du produit est différent de celui sélectionné
                if(topupOperatorProduct.getId() != productId)
                {
                    // On décoche le bouton radio associé s'il est coché
                    RadioButton rbService = llContainerTopupProducts.findViewWithTag(topupOperatorProduct.getId());
                    // findViewWithTag returns null for products with no row on screen.
                    if(rbService != null && rbService.isChecked()) {
                        rbService.setChecked(false);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Retourne la valeur du rechargement sélectionné
     */
    private double getTopupOperatorProductValueSelected()
    {
        // Any exception, including no selection (null product) or unparsable text, ends at -1.
        try {
            // On récupère le montant sélectionné
            TopupOperatorProduct topupOperatorProduct = getTopupOperatorProductSelected();

            // On vérifie si le montant du rechargement est personnalisé
            if(!topupOperatorProduct.isCustomProduct())
            {
                // On retourne le montant en euros associé au rechargement
                return topupOperatorProduct.getMaxPriceEuro();
            }

            // Montant du produit personalisé

            // On récupère le conteneur pour afficher la liste des produits disponibles
            LinearLayout llContainerTopupProducts = findViewById(R.id.ll_container_topup_products);

            // On recherche le champ de texte pour la valeur du produit personnalisé
            EditText etServiceValue = llContainerTopupProducts.findViewWithTag("ET_"+topupOperatorProduct.getId());

            // On vérifie si le champ de texte a été trouvé
            if(etServiceValue != null)
            {
                // On récupère la valeur du montant du produit personnalisé
                return Double.parseDouble(String.valueOf(etServiceValue.getText()).replace(",",".").trim());
            }
        }
        catch (Exception e) {}

        // -1 is the "no value" result that confirmTopup rejects; a typed "-1" is rejected the same
        // way.
        return -1;
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Retourne le produit sélectionné pour le rechargement
     */
    private TopupOperatorProduct getTopupOperatorProductSelected()
    {
        // On récupère le conteneur pour afficher la liste des produits disponibles
        final LinearLayout llContainerTopupProducts = findViewById(R.id.ll_container_topup_products);

        // On récupère le Spinner des opérateurs
        final Spinner spinner = findViewById(R.id.sp_topup_operators);

        // Returns the first checked product in getAllProducts order, or null when none is checked
        // or the lookup throws.
        try {
            // On recherche les produits disponibles pour le type de rechargement sélectionné et l'opérateur sélectionné
            final TopupOperatorProduct[] topupOperatorProducts = ((TopupOperator) spinner.getSelectedItem()).getAllProducts(topupProductTypeNameSelected);

            // On se positionne sur les produits disponibles
            for(TopupOperatorProduct topupOperatorProduct : topupOperatorProducts)
            {
                // On recherche le bouton radio associé au produit
                RadioButton rbService = llContainerTopupProducts.findViewWithTag(topupOperatorProduct.getId());
                if((rbService != null) && (rbService.isChecked())) {
                    return topupOperatorProduct;
                }
            }
        }
        catch (Exception ignored) {

        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////

    private final View.OnClickListener onClick_bt_topup_confirm = new View.OnClickListener() {
        public void onClick(View v) {
            confirmTopup();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /////////////
    /////////////    Chargement des données
    /////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Chargement des données pour les offres mobiles
     */
    private void loadInterfaceData()
    {
        // On affiche le cercle de progression
        showProgress(true);

        // Chargement des données dans un thread séparé
        new Thread(new Runnable() {
            public void run()
            {
                try {
                    // On initialise l'API avec les informations de connexion
                    API api = new API(loginInfo);

                    // On charge la liste des opérateurs en fonction du numéro de téléphone et du service à recharger
                    topupOperators = api.getTopupOperatorsByPhoneNumberAndService(countryId, phoneNumber, serviceProductId);

                    // On récupère la liste des articles dans le panier
                    cartItems = api.getCartItems();

                    // Si aucun opérateur n'est disponible, ...
                    if ((topupOperators == null) || (topupOperators.length == 0)) {
                        // En cas d'échec de la requête on remonte une erreur avec le message approprié
                        throw new Exception(getString(R.string.topup_product_selection_no_topup_item));
                    }

                    // Chargement de la liste des offres de rechargements disponibles
                    runOnUiThread(new Runnable() {
                        // setAvailableTopup builds views, so it must run on the UI thread.
                        public void run() {
                            // On affiche la liste des opérateurs disponibles
                            setAvailableTopup();
                        }
                    });

                    // On ferme le cercle de progression
                    showProgress(false);

                } catch (Exception e) {
                    // Affichage des erreurs dans la console
                    e.printStackTrace();

                    // On ferme le cercle de progression
                    showProgress(false);

                    // On affiche le message d'erreur dans une boîte de dialogue
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), TopupProductSelectionActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // On met fin à l'activité
                            finish();

                            // On ferme la boîte de dialogue
                            dialogInterface.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Rechargement du téléphone avec le montant sélectionné
     */
    private void confirmTopup()
    {
        // On affiche le cercle de progression
        showProgress(true);

        // Ajout au panier dans un thread séparé
        new Thread(new Runnable() {
            public void run()
            {
                try {
                    // On recherche le produit associé au rechargement
                    TopupOperatorProduct selectedProduct = getTopupOperatorProductSelected();

                    // On recherche la valeur associée au rechargement
                    double selectedValue = getTopupOperatorProductValueSelected();

                    // On vérifie si le produit est défini
                    if((selectedProduct == null) || (selectedValue == -1)) {
                        // On lance une exception avec le message approprié
                        throw new Exception(getString(R.string.msg_box_topup_product_not_found));
                    }

                    // On ajoute le produit au panier via l'API
                    API api = new API(loginInfo);
                    // The order matters: the product is added first, then cart and account are
                    // re-read so loginInfo holds the post-add state before the cart screen opens
                    // and the result is set.
                    api.addProductToCart(selectedProduct.getId(), selectedValue, phoneNumber);

                    // On récupère les infos sur le panier
                    CartItem[] cartItems = api.getCartItems();

                    // On récupère les informations sur le compte
                    Account account = api.getAccount();

                    // On affecte les infos de compte dans les informations générales de l'utilisateur
                    loginInfo.updateAccountInfo(account, getApplicationContext());

                    // On sauvegarde les articles dans le panier dans les informations générales de l'utilisateur
                    loginInfo.updateCartItemsInfo(cartItems, getApplicationContext());

                    // On affiche la page de consultation du panier
                    ActivityManager.showCartActivity(TopupProductSelectionActivity.this, loginInfo);

                    // Fermeture du cercle de progression
                    showProgress(false);

                    // On ajoute le résultat de l'activité
                    setActivityResult(Activity.RESULT_OK);

                    // On met fin à l'activité
                    finish();
                }
                catch(Exception e)
                {
                    // Affichage des erreurs dans la console
                    e.printStackTrace();

                    // Récupération du code d'erreur
                    Status status = API.getStatusFromException(e);

                    // Fermeture du cercle de progression
                    showProgress(false);

                    // Le solde de l'utilisateur est insuffisant pour recharger le montant demandé
                    if(status.getCode() == HTTPManager.API_CODE_SOLDE_TOO_LOW) {
                        MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_topup_product_solde_insufisant, TopupProductSelectionActivity.this);
                    }
                    else {
                        // On affiche le message d'erreur dans une boîte de dialogue
                        MessageBox.show(R.string.msg_box_title_error, e.getMessage(), TopupProductSelectionActivity.this);
                    }
                }
            }
        }).start();
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Ajout des valeurs par défaut dans les éléments graphiques
     */
    private void setDefaultUIValues()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
}
