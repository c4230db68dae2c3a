package com.example.pranavi.faceswap_0710;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.BillingService;

/**
 * Says what premium lifts and buys it through the billing service. Premium is stored only when
 * the service answers that the purchase was paid.
 */
public class UpgradeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
    }

    public void buyPremium(View view) {
        if (new BillingService(this).purchase("premium")) {
            SharedPreferences.Editor editor = getSharedPreferences("PREF_PREMIUM", MODE_PRIVATE).edit();
            editor.putBoolean("premium", true);
            editor.commit();
            AccountInformation.isPremiumAccount = true;
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "The purchase did not complete. You are still on the free version.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
