/*
 * Menu screen that offers up to three ping searches and opens PingSearchActivity with the chosen
 * type. Which cards appear depends on the values, not the keys, of the "perm" map passed in the
 * intent. With no map, or with none of the three permission names among its values, the
 * restriction layout is shown instead. Each visible card puts its type constant under SEARCH_TYPE
 * on one shared intent and starts the search screen with a slide transition.
 */
package com.quanetro.serialtool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import co.quanetro.apputils.Methods;

import com.quanetro.serialtool.R;
import com.quanetro.serialtool.utilities.TextViewNormal;

import java.util.HashMap;

public class PingTestActivity extends AppCompatActivity {

    /**
     * The extra key and codes must match what PingSearchActivity reads with getIntExtra and
     * switches on.
     */
    public static final String SEARCH_TYPE = "search_type";
    public static final int CHARGER = 100;
    public static final int SIM = 101;
    public static final int IP = 102;

    private CardView simCard, chargerCard, ipCard;
    private TextViewNormal textHeading;
    private ImageView imageBack;
    private RelativeLayout layoutRestriction;
    private boolean isRTL = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_test);
        isRTL = Methods.isRTL(PingTestActivity.this);
        textHeading=findViewById(R.id.txtHeading);
        imageBack = findViewById(R.id.imageBack);
        simCard = findViewById(R.id.sim_card);
        chargerCard = findViewById(R.id.charger_card);
        ipCard = findViewById(R.id.ip_card);
        layoutRestriction = findViewById(R.id.restrictionLayout);
        if(isRTL){
            imageBack.setImageDrawable(getDrawable(R.drawable.skip_ic));
        }else {
            imageBack.setImageDrawable(getDrawable(R.drawable.prev_ic));

        }
        Intent intent = getIntent();
        if(intent != null){
            String name=intent.getStringExtra("NAME");
            // Permission names are looked up among the map's values with containsValue, so any key
            // may carry them.
            HashMap<String,String> permissions = (HashMap<String, String>) intent.getSerializableExtra("perm");
            if(permissions != null){
                // If any one of the three names is present, the restriction layout is hidden and
                // each card is then shown or hidden on its own.
                if(permissions.containsValue("Search Serial Number") || permissions.containsValue("Search Sim")
                        || permissions.containsValue("Search IP")){
                    layoutRestriction.setVisibility(View.GONE);

                    if(permissions.containsValue("Search Serial Number")){
                        chargerCard.setVisibility(View.VISIBLE);
                    }else {
                        chargerCard.setVisibility(View.GONE);

                    }
                    if(permissions.containsValue("Search IP")){
                        ipCard.setVisibility(View.VISIBLE);
                    }else {
                        ipCard.setVisibility(View.GONE);

                    }
                    if(permissions.containsValue("Search Sim")){
                        simCard.setVisibility(View.VISIBLE);
                    }else {
                        simCard.setVisibility(View.GONE);

                    }
                }else {
                    layoutRestriction.setVisibility(View.VISIBLE);
                }
            }else {
                layoutRestriction.setVisibility(View.VISIBLE);

            }
            // Without a NAME extra the heading keeps the text from the layout.
            if(name!=null){
                textHeading.setText(name);
            }
        }
        // One intent is shared by all three cards. Each click overwrites SEARCH_TYPE before
        // starting, so the type sent is always that of the card just tapped.
        final Intent intent1 = new Intent(PingTestActivity.this,PingSearchActivity.class);
        simCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent1.putExtra(SEARCH_TYPE,SIM);
                startActivity(intent1);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        chargerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent1.putExtra(SEARCH_TYPE,CHARGER);
                startActivity(intent1);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        ipCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent1.putExtra(SEARCH_TYPE,IP);
                startActivity(intent1);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    @Override
    public void onBackPressed() {
        finish();
        // The slide runs opposite to the right_in/left_out transition used when this screen opens
        // the search screen.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
