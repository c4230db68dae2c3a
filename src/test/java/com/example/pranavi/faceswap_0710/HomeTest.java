package com.example.pranavi.faceswap_0710;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsItsButtonsAndTheUpgradeTipAfterTheFirstResume() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        assertNotNull(home.findViewById(R.id.faceswapIconView));
        assertEquals(View.INVISIBLE, home.upgradeTip.getVisibility());

        controller.pause().resume();
        assertEquals(View.VISIBLE, home.upgradeTip.getVisibility());
    }
}
